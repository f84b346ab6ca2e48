/*
 * Launches the playback screen through Host with the Services and Dialogs shadows. It clicks rows,
 * buttons and menu items, then checks both the AudioService state and the text and icons on
 * screen. Host.settle runs after each action that reaches the service, before any assertion. Every
 * media source reports an 83-second duration. The rows come from the app's tracks: row 0 Morning
 * Tone, row 1 Evening Tone, row 2 Web Song at a localhost URL.
 */
package com.evlerel.kuamieugene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evlerel.kuamieugene.host.Host;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Services.class, Host.Dialogs.class})
public class PlaybackScreenTest {
    private Activity activity;
    private AudioService service;

    @Before
    public void setUp() {
        // 83000 ms is 83 s, one minute and 23 seconds, hence the 1:23 total checked after a row is
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(83000, 0));
    }

    // Both fields are reassigned on every call, so a second launch in one test checks the new
    // activity and the service Host gives at that point.
    private ActivityController<? extends Activity> launch(Bundle extras) {
        ActivityController<? extends Activity> controller = Host.launch(extras);
        activity = controller.get();
        service = Host.service(AudioService.class);
        return controller;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // The recycler container's first child is a ListView, which holds child views only for
        // visible rows. A position is therefore mapped to a child by subtracting the first visible
        // position; a row off screen gives null.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        launch(null);
        row(1).performClick();
        Host.settle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("1:23", text(R.id.time_total));
        // The marker inside the tapped row must show it as the current track.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_current).getVisibility());
        activity.findViewById(R.id.pause).performClick();
        Host.settle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The elapsed-time label is checked only after 500 ms of paused time, by which point it
        // must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        // Makes the shadow player throw IOException when given the web track's URL. The tap on row
        // 2 must then end with the service stopped and an error title naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8931/song.wav"), new IOException());
        launch(null);
        row(2).performClick();
        Host.settle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Web Song", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesChangeAndPersist() {
        launch(null);
        // One tap on shuffle turns it on, and two taps on repeat land on repeating all songs. The
        // menu then picks single-track repeat, which must switch the indicator's icon.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // A second launch must show the same shuffle mode on the service's playlist and
        // single-track repeat, so the choices outlive the first activity.
        launch(null);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().playlistMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheListeningToText() {
        launch(null);
        row(0).performClick();
        Host.settle();
        // With row 0 playing, the share menu item sends the current track's title.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Builds row 2's context menu by hand and selects every item in group 4, which shares that
        // row. For a web track the shared text adds its URL.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(2).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        assertEquals("Listening to Web Song http://localhost:8931/song.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysOnce() {
        Bundle extras = new Bundle();
        // AutoPlayTrack 1 makes the launch itself start Evening Tone without a tap.
        extras.putInt("AutoPlayTrack", 1);
        ActivityController<? extends Activity> controller = launch(extras);
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        shadowOf(activity).clickMenuItem(R.id.stop);
        // After a stop from the menu, the activity runs through a full stop and restart. The
        // service must stay stopped, so the auto-play extra acts only on the first start.
        controller.pause().stop().restart().start().resume();
        Host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void seekBarSeeksOnlyWhileThisPlaylistPlays() {
        launch(null);
        row(0).performClick();
        Host.settle();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Progress is in milliseconds: 30000 seeks the service to 30 s while this playlist is
        // playing.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.settle();
        assertEquals(30, service.getCurrentPosition() / 1000);
        // Once the service holds another playlist, a seek to 5000 only moves the label to 0:05;
        // the service position stays at 30 s.
        service.setPlaylist(AudioServiceTest.playlist("other"));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        Host.settle();
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void stopShowsNoTrack() {
        launch(null);
        row(0).performClick();
        Host.settle();
        // Stop must reset the title to No track and the elapsed time to 0:00, and show the play
        // button again.
        activity.findViewById(R.id.stop).performClick();
        Host.settle();
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }
}
