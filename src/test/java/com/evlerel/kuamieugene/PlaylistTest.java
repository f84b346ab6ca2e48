/*
 * Tests Playlist's stepping and expansion without the service. Next and previous are checked
 * against the repeat and shuffle modes, and Playlist.Expander runs against a local HttpServer
 * serving an M3U and a PLS list. Each step checks both the returned moved flag and the resulting
 * current index.
 */
package com.evlerel.kuamieugene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlerel.kuamieugene.Playlist.AdvanceType;
import com.evlerel.kuamieugene.Playlist.RepeatMode;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            // Items t0, t1 and on, with urls u0, u1 and on, all assets; a new playlist starts at
            // index 0 in the default repeat mode.
            playlist.items.add(new AudioItem("t" + i, "u" + i, null, AudioItem.Type.ASSET));
        }
        return playlist;
    }

    private static void step(Playlist playlist, boolean forward, boolean moved, int index) {
        // Forward steps are automatic, as at a track's end. Manual next is called separately to
        // show where it differs.
        assertEquals(moved, forward ? playlist.next(AdvanceType.AUTOMATIC) : playlist.previous());
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void advanceFollowsRepeatModes() {
        // Default mode: previous at 0 and next at 2 both return false and stay put. ONE_TRACK
        // repeats 2 on an automatic next, but a manual next at the end still fails, and from 1
        // moves to 2. ALL_TRACKS wraps 2 to 0 and 0 back to 2.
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
        // Order 2, 0, 3, 1: from index 0, next gives 3 then 1, the last entry, where it stops, and
        // previous goes back to 3. Index 2 is first in the order, so previous fails until
        // ALL_TRACKS wraps it to 1, and next wraps 1 to 2.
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
        // Reshuffling after an item is removed rebuilds the order over the three remaining
        // indices.
        playlist.shuffle();
        assertEquals(3, playlist.shuffleOrder.size());
        assertTrue(playlist.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
    }

    @Test
    public void expandingReplacesRemoteListsByTheirStreams() throws Exception {
        // M3U comment lines and the blank line must be skipped, and the relative s2 must resolve
        // against the list's URL. The PLS entries are out of order, with a title only for the
        // first.
        Map<String, String> lists = Map.of("/a.m3u", "#EXTM3U\n#EXTINF:-1,Ignored\nhttp://localhost:1/s1\n\ns2\n",
                "/b.pls", "[playlist]\nNumberOfEntries=2\nFile2=http://localhost:1/p2\nFile1=http://localhost:1/p1\nTitle1=One\nVersion=2\n");
        // Port 0 takes any free port. Unknown paths get a 404 with no body, which length -1
        // declares.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = lists.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes("UTF-8"));
            }
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        Playlist.Expander expander = new Playlist.Expander("id", "name");
        // addTracks fetches the lists while it runs, so the server can be stopped in finally
        // before build.
        try {
            expander.addTracks(new String[]{"a.wav", base + "a.m3u", base + "b.pls", base + "missing.m3u"},
                    new String[]{"A", "M", "P", "X"}, new String[]{"a", "m", "p", "x"},
                    new String[]{"asset", "playlist", "playlist", "playlist"});
        } finally {
            server.stop(0);
        }
        Playlist playlist = expander.build();
        assertEquals(Playlist.Expander.State.DONE, expander.state);
        assertEquals("id", playlist.id);
        List<String> rows = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            rows.add(item.type + " " + item.title + " " + item.url + " " + item.description);
        }
        // The asset row stays as it was, and M3U streams take the list's title M, ignoring the
        // EXTINF name. PLS entries come in file-number order, with One for p1 and the list's title
        // for p2. The 404 list stays a PLAYLIST item with its URL unchanged, and every row keeps
        // its entry's description.
        assertEquals(Arrays.asList("ASSET A a.wav a", "STREAM M http://localhost:1/s1 m", "STREAM M " + base + "s2 m",
                "STREAM One http://localhost:1/p1 p", "STREAM P http://localhost:1/p2 p",
                "PLAYLIST X " + base + "missing.m3u x"), rows);
    }
}
