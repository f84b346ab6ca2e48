/*
 * Drives AudioService directly through onStartCommand under Robolectric. The shadow media player
 * reports a one-second duration for every source, so idling the main looper by that much ends a
 * track. Each test plays a three-track playlist with play, next or previous intents. It then
 * checks the service state, the playlist's current index and the now-playing text. The tests cover
 * a track's end under each repeat mode, stepping in shuffle order, waiting for another playlist to
 * load, and playing a cached URL from its file.
 */
package com.evlerel.kuamieugene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.evlerel.kuamieugene.AudioService.State;
import com.evlerel.kuamieugene.Playlist.RepeatMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the intent extras the service reads; the tests append TRACK_INDEX, PLAYLIST_ID,
     * TITLE and PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "com.evlerel.kuamieugene.extra.";
    private AudioService service;
    private Playlist playlist;
    /**
     * Every data source handed to the shadow media player, in order, so a test can tell whether a
     * track was opened from its URL or from a file.
     */
    private final List<DataSource> sources = new ArrayList<>();

    /**
     * Also used by PlaybackScreenTest to build a second playlist. Items get ids t0 to t2, which
     * assertPlaying compares with the now-playing text; only the third is a URL item.
     */
    static Playlist playlist(String id) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.folder = "Audio449591/playlist_875920_698072_449591";
        playlist.items.add(new AudioItem("t0", "morning_tone.wav", null, AudioItem.Type.ASSET));
        playlist.items.add(new AudioItem("t1", "evening_tone.wav", null, AudioItem.Type.ASSET));
        playlist.items.add(new AudioItem("t2", "http://localhost:8931/song.wav", null, AudioItem.Type.URL));
        return playlist;
    }

    @Before
    public void setUp() {
        // A MediaInfo of 1000 ms duration and no preparation delay, so playback starts as soon as
        // the looper idles and completes after finishTrack.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = playlist("p");
        service.setPlaylist(playlist);
    }

    private void send(Intent intent) {
        // The idle afterwards runs whatever the service posted to the main looper, so the
        // assertions see the settled state.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        // Next and previous are sent with -1; in these tests their result depends only on the
        // current position.
        send(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void finishTrack() {
        // Matches the 1000 ms duration set in setUp, enough for the shadow player to reach the end
        // and fire completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void assertPlaying(int index) {
        assertEquals(State.Playing, service.getPlayerState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals("t" + index, service.getNowPlayingText());
    }

    @Test
    public void trackEndAdvancesAsTheRepeatModeSays() {
        // With the default repeat mode, play starts at 1, the end moves to 2, and the end of 2
        // stops because no track follows. ALL_TRACKS then wraps 2 to 0, and ONE_TRACK restarts 0
        // at position 0 instead of advancing.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertPlaying(2);
        finishTrack();
        assertEquals(State.Stopped, service.getPlayerState());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertPlaying(0);

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        finishTrack();
        assertPlaying(0);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        // Shuffle order 2, 0, 1 makes track 2 the first entry, so previous from it stays put. Next
        // then walks 2 to 0 to 1, and previous steps back to 0, following the order rather than
        // the indices.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        send(service.getPlayAction(), 2);
        send(service.getPreviousAction(), -1);
        assertPlaying(2);
        send(service.getNextAction(), -1);
        assertPlaying(0);
        send(service.getNextAction(), -1);
        assertPlaying(1);
        send(service.getPreviousAction(), -1);
        assertPlaying(0);
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() {
        Intent load = new Intent(RuntimeEnvironment.getApplication(), Audio449591_PlaylistManager.class);
        // Playlist id q differs from the loaded p, so the service starts the load pending intent
        // and shows the given title while it waits.
        send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "q").putExtra(EXTRA + "TITLE", "Waited")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(load.getComponent(), shadowOf(service.getApplication()).getNextStartedService().getComponent());
        assertEquals("Waited", service.getNowPlayingText());

        // A loaded playlist with another id (r) is ignored; only the expanded one with id q is
        // adopted and starts the queued track 1. Each call is followed by an idle so any work it
        // posts runs before the asserts.
        AudioService.onPlaylistLoaded(playlist("r"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.Stopped, service.getPlayerState());

        playlist = playlist("q");
        AudioService.onPlaylistExpanded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertPlaying(1);
    }

    @Test
    public void cachedTrackPlaysFromItsFile() throws Exception {
        String url = "http://localhost:8931/song.wav";
        // The first play has no cache entry, so the player gets the URL itself and the service
        // reports streaming.
        send(service.getPlayAction(), 2);
        assertEquals(DataSource.toDataSource(url), sources.get(0));
        assertTrue(service.isStreaming());

        // Creates an empty file at the cache's chosen path, marks the URL downloaded, and
        // registers the map under the name the second play looks up.
        AudioCacheMap cache = new AudioCacheMap(null);
        File file = new File(cache.createFilePath(url));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setFilePath(url, file.getPath());
        cache.setDownloaded(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(service.getPlayAction(), 2);
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(1));
        assertFalse(service.isStreaming());
        assertPlaying(2);
    }
}
