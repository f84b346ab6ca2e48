/*
 * Robolectric tests that drive the Audio449591 screen's track context menu to set a track as
 * ringtone, notification or alarm sound through SetRingtoneService. They also cover the
 * write-settings and storage prompts that come before the service starts. setUp launches the
 * screen and registers a local receiver that records each RINGTONE_SET or ERROR action. A test
 * picks an entry, lets Host.settle run the queued work, then reads started activities and services
 * from the shadows and waits for the recorded broadcast.
 */
package com.evlerel.kuamieugene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evlerel.kuamieugene.host.Host;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Services.class, Host.Dialogs.class})
public class SetRingtoneTest {
    // Prefix ending in a dot; actions and extra keys are this plus a name, so SERVICE + "ERROR" is
    // the full error action.
    private static final String SERVICE = "com.evlerel.kuamieugene.SetRingtoneService.";
    // Asset folder of the screen's playlist; the first test compares the copied sound with
    // morning_tone.wav read from it.
    private static final String FOLDER = "Audio449591/playlist_875920_698072_449591";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private final Application app = RuntimeEnvironment.getApplication();
    // Actions in arrival order; never cleared, and awaitBroadcast wants exactly one entry, so a
    // test can wait for one broadcast only.
    private final List<String> broadcasts = new ArrayList<>();
    private Audio449591 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the static current playlist so one left by an earlier test in this JVM can't feed
        // the new screen.
        Audio449591_PlaylistManager.setCurrentPlaylist(null);
        screen = (Audio449591) Host.launch().get();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // IntentFilter.match needs every category on the intent to be in the filter, so an intent
        // sent with CATEGORY_DEFAULT reaches this receiver only because it is listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void notificationSoundOfAssetTrackBecomesDefault() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        ContextMenu menu = new ContextMenuBuilder(screen);
        // Builds the real menu for track 0; group 2 is the notification entry.
        screen.onCreateTrackContextMenu(menu, 0);
        screen.onContextItemSelected(item(menu, 2));
        awaitBroadcast(SERVICE + "RINGTONE_SET");

        // The new default must be a media row whose file sits in a Notifications folder, holds the
        // asset's exact bytes and is flagged as a notification.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
                InputStream asset = app.getAssets().open(FOLDER + "/morning_tone.wav")) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, file.getParentFile().getName());
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void settingsThenStoragePermissionBeforeAlarmSound() {
        ShadowActivity activity = shadowOf(screen);
        // With WRITE_SETTINGS errored, the alarm entry first shows a dialog whose positive button
        // opens the settings screen for result 50.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(3, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // -1 is Activity.RESULT_OK; with the op now allowed, the screen goes on to request storage
        // with request code 3.
        activity.receiveResult(settings.intent, -1, null);
        // -1 is PERMISSION_DENIED, so no service may start.
        answer(3, -1);
        assertNull(ringtoneStart());
        choose(3, 0);
        answer(3, 0);
        // Granted (0) this time: the start carries type 4, RingtoneManager.TYPE_ALARM.
        assertEquals(4, ringtoneStart().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
        awaitBroadcast(SERVICE + "RINGTONE_SET");

        // Refused before: the rationale comes first, and cancelling it drops the choice.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(2, 0);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.cancel();
        Host.settle();
        // A late settings result must not revive the cancelled choice: no new dialog and no new
        // activity.
        activity.receiveResult(settings.intent, -1, null);
        assertSame(rationale, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void streamAndRingtoneWithoutTelephonyAreRefused() {
        shadowOf(app).grantPermissions(STORAGE);
        choose(2, 3);
        // Track 3 is a stream, refused with a toast.
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, 0);
        // Without a phone type the ringtone entry, group 1, is left out of the menu, and a
        // hand-built one is refused below.
        assertNull(item(menu, 1));
        choose(1, 0);
        assertEquals("This device can't take a ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneStart());
    }

    @Test
    public void failedCopyBroadcastsError() {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The test expects no gone.wav asset in FOLDER, so the copy fails and the service answers
        // ERROR, leaving the alarm default unset.
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("Gone", "gone.wav", null, AudioItem.Type.ASSET));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        awaitBroadcast(SERVICE + "ERROR");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    // As the tests use it, group picks the sound (1 ringtone, 2 notification, 3 alarm) and
    // position becomes the item id, the track's index.
    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.settle();
    }

    // First item of the group, or null when the menu lacks it.
    private static MenuItem item(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Answers the pending storage permission request as the system does. */
    private void answer(int requestCode, int result) {
        // Robolectric records the permission request as an activity started for result, so its
        // request code can be checked.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The extras carry the names and per-name results, 0 granted or -1 denied, which the
        // framework turns into onRequestPermissionsResult.
        shadowOf(screen).receiveResult(request.intent, -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The next start of SetRingtoneService, or null. */
    private Intent ringtoneStart() {
        Intent intent;
        // Drains the started-service queue, skipping other services; each intent read is consumed,
        // so a later call sees only later starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
            // Another service's start.
        }
        return intent;
    }

    private void awaitBroadcast(String action) {
        // Settles repeatedly for up to ten seconds, since the broadcast is posted to the main
        // looper and may come only after more queued work.
        long deadline = System.currentTimeMillis() + 10000;
        while (broadcasts.isEmpty() && System.currentTimeMillis() < deadline) {
            Host.settle();
        }
        // Exactly one broadcast with this action must have arrived; an ERROR, a second broadcast
        // or a timeout fails here.
        assertEquals(List.of(action), broadcasts);
    }
}
