/*
 * Runs as an IntentService, so requests are handled one at a time away from the caller. The only
 * result is a single local broadcast with CATEGORY_DEFAULT. Its action starts as ERROR and becomes
 * RINGTONE_SET only once the default has been set. There are two storage paths. From API 29 the
 * media row is inserted first and the audio is written through it. Earlier versions write the file
 * first and give its path in DATA when inserting.
 */
package com.evlerel.kuamieugene;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound (RingtoneManager type 1,
 * 2 or 4): copies its audio into the public folder for that type, adds the copy to the media store
 * with the matching flag and sets it as the default of the type. Broadcasts RINGTONE_SET when
 * done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes item.isAsset() throw inside the try's resource expression. The
        // catch takes that as a RuntimeException and sends the ERROR broadcast.
        AudioItem item = intent.getParcelableExtra("com.evlerel.kuamieugene.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evlerel.kuamieugene.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra("com.evlerel.kuamieugene.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Every failure leaves this default in place, so a single broadcast at the end covers both
        // outcomes.
        String action = "com.evlerel.kuamieugene.SetRingtoneService.ERROR";
        // Any type other than ringtone or notification, an unknown value included, lands in the
        // alarms folder. All three IS_ flags stay false for an unknown type.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        // Asset items are read from the assets under folder + "/" + url; all others are fetched
        // from the URL. The stream closes when the try ends, after the copy.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream()) {
            // The copy takes the URL's last path segment as its file name: ".../tones/bell.mp3"
            // gives "bell.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            // Only a null title falls back to the file name; an empty title is stored as empty.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type is guessed from the name's extension alone, not from the content.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For types 1, 2 and 4 exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // From Android 10 the media store makes the file in the folder; the copy is written
                // through the new row.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // copy closes the row's output stream, so the media store sees the finished
                    // file before the default is set.
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored. If the folder cannot be made, the FileOutputStream
                // below throws and the request ends as ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                // FileOutputStream truncates a file of the same name, so an earlier copy of the
                // track is overwritten.
                copy(in, new FileOutputStream(file));
                // Before API 29 the media store is told where the file already sits.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // This covers both branches: on API 29 and later a null row also meant the copy was
            // skipped.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            // Setting the system default needs the WRITE_SETTINGS permission. Without it this
            // throws a SecurityException, which is caught below and reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.evlerel.kuamieugene.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Only the log records the cause; listeners learn nothing beyond the ERROR action.
            Log.w(TAG, "Unable to set the sound of type " + type, e);
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Exactly one broadcast is sent per request, whatever the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the stream into the output and closes the output. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The try-with-resources on out closes the output even when a read or write throws. in is
        // left open for the caller's try to close.
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
