/*
 * Saves a registered cache map to private storage on a worker thread and reports the result by
 * local broadcast. It also holds the write helper and foreground notification that
 * AudioCacheUpdater uses. A name with no registered map is reported as ERROR without touching the
 * file.
 */
package com.evlerel.kuamieugene;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a file name (AudioCacheService.getCache) to that file in the
 * app's private files and broadcasts SAVED or ERROR with the name. It is started as a foreground
 * service and so goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater, on the cache service's channel. */
    static Notification notification(Context context) {
        // On Android 8 and later, a channel with the id "audio_cache" must exist or the
        // notification is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map to the file; false when that fails. */
    static boolean write(Context context, String filename, AudioCacheMap map) {
        // MODE_PRIVATE empties any earlier file when it is opened, before the map is written.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
            // Flushing inside the try means a late write error is caught and returns false.
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start command, before the base class queues the intent. Saver
        // and updater use the same notification id, so they share one notification.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        boolean saved = map != null && write(this, filename, map);
        Intent broadcast = new Intent("com.evlerel.kuamieugene.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
