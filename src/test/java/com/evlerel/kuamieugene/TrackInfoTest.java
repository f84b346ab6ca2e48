/*
 * Robolectric tests for the track info dialog that context menu group 6 opens on the Audio449591
 * screen. A progress dialog comes first. Then comes either the retriever's tags for an asset, the
 * item's own text for a URL track, or, for a stream, listener statistics fetched from a local
 * HttpServer. screenWith feeds the screen a playlist through the static playlist manager and a
 * PLAYLIST_LOADED broadcast. The server counts requests to /7.html and can hold each on a latch.
 * StreamMetadata.parse is also tested directly.
 */
package com.evlerel.kuamieugene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.evlerel.kuamieugene.host.Host;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Services.class, Host.Dialogs.class})
public class TrackInfoTest {
    private HttpServer server;
    // Written by the test thread and read on the server's handler thread, hence volatile.
    private volatile String page;
    private final AtomicInteger requests = new AtomicInteger();
    // Holds handler threads while hold is set; opened once, by the test or by stopServer.
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;

    @After
    public void stopServer() {
        // Opens the latch first so no handler stays blocked in await once the test ends.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream server on this machine whose 7.html answers browsers only. */
    private String startStream() throws Exception {
        // Port 0 takes any free port on localhost.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            if (hold) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = page.getBytes("UTF-8");
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only a User-Agent starting with Mozilla/ gets 200; any other gets 403 with the same
            // body.
            exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla/") ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The returned URL names /live, while only /7.html is answered, and requests counts those
        // hits.
        return "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    /** Launches the screen and hands it, as the playlist manager does, a playlist of these tracks. */
    private Audio449591 screenWith(AudioItem... items) {
        Audio449591 screen = (Audio449591) Host.launch().get();
        Playlist playlist = new Playlist();
        playlist.folder = "Audio449591/playlist_875920_698072_449591";
        playlist.items.addAll(java.util.Arrays.asList(items));
        Audio449591_PlaylistManager.setCurrentPlaylist(playlist);
        // The local broadcast is posted to the main thread, so Host.settle below delivers it
        // before the screen is returned.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.evlerel.kuamieugene.Audio449591.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.settle();
        return screen;
    }

    /** Chooses the first track's info item in the context menu. */
    private static void chooseInfo(Audio449591 screen) {
        chooseInfo(screen, 0);
    }

    private static void chooseInfo(Audio449591 screen, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        // Group 6 is the info entry; the item id is the track's position.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, String id) {
        TextView view = dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
        // null means the field is hidden, not merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void eachTrackInfoShowsItsOwnTags() {
        // Robolectric's retriever keys metadata by data source; mapping every file descriptor to
        // "morning" gives a file opened by descriptor the tags added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "morning");
        DataSource source = DataSource.toDataSource("morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio449591 screen = screenWith(new AudioItem("Morning Tone", "morning_tone.wav", "A tone.", AudioItem.Type.ASSET),
                new AudioItem("Web Song", "http://localhost:1/song.wav", "A song.", AudioItem.Type.URL));
        chooseInfo(screen);
        // Before settling, only the progress dialog is up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sunrise", text(dialog, "title_text"));
        assertEquals("The Larks", text(dialog, "artist_text"));
        assertEquals("Dawn", text(dialog, "album_text"));
        assertEquals("2001", text(dialog, "year_text"));
        assertNull(text(dialog, "shoutcast_text"));
        dialog.cancel();
        chooseInfo(screen, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.settle();
        // The progress dialog closes once the info dialog replaces it.
        assertFalse(progress.isShowing());
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Web Song", text(dialog, "title_text"));
        // A URL track shows no retriever tags; its title and description come from the item.
        assertNull(text(dialog, "artist_text"));
        assertEquals("A song.", text(dialog, "description_text"));
    }

    @Test
    public void streamInfoShowsSongAndStatistics() throws Exception {
        // Read by the assertions below: 5 listeners, status 1 online, peak 12, maximum 100, 4
        // unique, 128 kbps; all after the sixth comma, commas included, is the song.
        page = "<html><body>5,1,12,100,4,128,Artist - Song, Part 2</body></html>";
        Audio449591 screen = screenWith(new AudioItem("Live Radio", startStream(), null, AudioItem.Type.STREAM));
        chooseInfo(screen);
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String nl = System.getProperty("line.separator");
        // Item title, a blank line, then the song.
        assertEquals("Live Radio" + nl + nl + "Artist - Song, Part 2", text(dialog, "title_text"));
        assertEquals("Stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 12" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, "shoutcast_text"));
        assertNull(text(dialog, "artist_text"));
        assertNull(text(dialog, "description_text"));
    }

    @Test
    public void statisticsListRules() {
        // Six fields with no song, a non-number, or text outside html and body tags all give null.
        assertNull(StreamMetadata.parse("<html><body>5,1,12,100,4,128</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>5,1,x,100,4,128,Song</body></html>"));
        assertNull(StreamMetadata.parse("5,1,12,100,4,128,Song"));
        // Tags in any case and a leading newline still parse; status 0 and an empty song are kept.
        StreamMetadata offline = StreamMetadata.parse("<HTML><BODY>\n0,0,0,0,0,0,</BODY></HTML>");
        assertEquals(0, offline.status);
        assertEquals("", offline.getSongTitle());
    }

    @Test
    public void unreadableStreamIsRememberedAndShownWithItsOwnData() throws Exception {
        // Only three fields, so parsing fails and the dialog falls back to the item's own data.
        page = "<html><body>1,1,2</body></html>";
        String url = startStream();
        Audio449591 screen = screenWith(new AudioItem("Live Radio", url, "Radio here.", AudioItem.Type.STREAM));
        chooseInfo(screen);
        Host.settle();
        assertEquals(url, screen.lastBadUrl);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live Radio", text(dialog, "title_text"));
        assertNull(text(dialog, "shoutcast_text"));
        assertNull(text(dialog, "year_text"));
        assertEquals("Radio here.", text(dialog, "description_text"));
        dialog.dismiss();
        chooseInfo(screen);
        Host.settle();
        // The remembered failure is reused: the server saw one request only, yet a dialog still
        // opens.
        assertEquals(1, requests.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelledFetchShowsNothing() throws Exception {
        page = "<html><body>5,1,12,100,4,128,Song</body></html>";
        // The handler waits on release, so the fetch is still running when the progress dialog is
        // cancelled.
        hold = true;
        Audio449591 screen = screenWith(new AudioItem("Live Radio", startStream(), null, AudioItem.Type.STREAM));
        chooseInfo(screen);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        release.countDown();
        Host.settle();
        // No dialog follows the cancelled progress, and showingTrackInfo is cleared.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }
}
