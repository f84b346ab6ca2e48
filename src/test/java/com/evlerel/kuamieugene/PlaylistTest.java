package com.evlerel.kuamieugene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlerel.kuamieugene.Playlist.AdvanceType;
import com.evlerel.kuamieugene.Playlist.RepeatMode;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("t" + i, "u" + i, null, AudioItem.Type.ASSET));
        }
        return playlist;
    }

    private static void step(Playlist playlist, boolean forward, boolean moved, int index) {
        assertEquals(moved, forward ? playlist.next(AdvanceType.AUTOMATIC) : playlist.previous());
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void advanceFollowsRepeatModes() {
        Playlist playlist = playlist(3);
        step(playlist, false, false, 0);
        step(playlist, true, true, 1);
        step(playlist, true, true, 2);
        step(playlist, true, false, 2);

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        step(playlist, true, true, 2);
        assertFalse(playlist.next(AdvanceType.MANUAL));
        step(playlist, false, true, 1);
        assertTrue(playlist.next(AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        step(playlist, true, true, 0);
        step(playlist, false, true, 2);
    }

    @Test
    public void shuffleModeFollowsShuffleOrder() {
        Playlist playlist = playlist(4);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        playlist.setCurrentIndex(0);
        step(playlist, true, true, 3);
        step(playlist, true, true, 1);
        step(playlist, true, false, 1);
        step(playlist, false, true, 3);
        playlist.setCurrentIndex(2);
        step(playlist, false, false, 2);
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        step(playlist, false, true, 1);
        step(playlist, true, true, 2);

        playlist.items.remove(3);
        playlist.shuffle();
        assertEquals(3, playlist.shuffleOrder.size());
        assertTrue(playlist.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
    }
}
