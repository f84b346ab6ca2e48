/*
 * Exercises Audio449591_PlaylistManager as a started service: each test sends it SAVE, LOAD,
 * EXPAND or CANCEL intents and reads its answers from the local broadcasts collected in setUp. A
 * local HttpServer on port 8931 serves radio.m3u. It can hold each request until the test releases
 * it, so an expansion can be caught mid-download. The tests cover a save and load round trip, the
 * age and error checks on load, and cancelling an expansion. They also cover handing an expanded
 * playlist to a waiting AudioService, and the screen's rows after a refresh. The manager's current
 * playlist is static, so setUp clears it before each test.
 */
package com.evlerel.kuamieugene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.evlerel.kuamieugene.host.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Services.class, Host.Dialogs.class})
public class PlaylistManagerTest {
    // Name of the saved playlist in app storage. Every intent built by intent() carries it, and
    // saveAt and write overwrite the file directly.
    private static final String FILE = "Audio449591_playlist.json";
    private static final String EXTRA = "com.evlerel.kuamieugene.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts: action's last word, then the STATUS extra if any. */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());
    // Counted down when the server receives a radio request, so a test knows the expansion has
    // reached the network.
    private final CountDownLatch requested = new CountDownLatch(1);
    // Holds every radio response until counted down. tearDown always counts it down so a blocked
    // handler can finish before the server stops.
    private final CountDownLatch release = new CountDownLatch(1);
    // Body of radio.m3u; volatile because the server's handler thread reads it while the test
    // thread sets it.
    private volatile String radio;
    private HttpServer server;

    @Before
    public void setUp() {
        // The current playlist is static, so a value left by an earlier test is cleared first.
        Audio449591_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audio449591_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // With the DEFAULT category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves `radio` as radio.m3u on the port the shipped tracks name; null: waits for release. */
    private void serveRadio() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8931), 0);
        server.createContext("/radio.m3u", exchange -> {
            // Signals the request before blocking, so cancelStopsExpanding can act while the
            // manager is still waiting for the body.
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = radio.getBytes("UTF-8");
            // The length sent is the UTF-8 byte count, which is what sendResponseHeaders expects.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static void await(BooleanSupplier done) {
        // Host.await reports whether the condition came true, and false fails the test.
        assertTrue(Host.await(done));
    }

    private Intent intent(String action) {
        // Explicit intent for the manager; its action is the manager's prefix, then "action." and
        // the command name.
        Intent intent = new Intent(Audio449591_PlaylistManager.getActionPrefix() + "action." + action, null, app,
                Audio449591_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Starts the request and gives the manager's answer. */
    private String request(Intent intent) {
        // The count is noted before starting, and the first answer after it is returned. Earlier
        // answers, such as one from a load the player started, are therefore not taken for this
        // one.
        int count = answers.size();
        app.startService(intent);
        await(() -> answers.size() > count);
        return answers.get(count);
    }

    private String load(long maxAgeMillis) {
        return request(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    private static Playlist playlist() {
        // Three tracks from string arrays with types asset, stream and asset, in shuffle mode with
        // all-track repeat. A round trip can then check that modes, items and order survive.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio449591/playlist_875920_698072_449591";
        builder.source = Playlist.Builder.Source.ARRAY_RESOURCES;
        builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(new String[]{"a.wav", "http://localhost:8931/live", "b.wav"}, new String[]{"A", "Live", "B"},
                new String[]{"a", "l", "b"}, new String[]{"asset", "stream", "asset"});
        return builder.build();
    }

    @Test
    public void savedPlaylistLoadsTheSame() {
        // The first artist, the shuffle order, current index 2 and an extras map are all moved off
        // their defaults, so the load must restore each one.
        Playlist saved = playlist();
        saved.items.get(0).artist = "Artist";
        saved.shuffle();
        saved.setCurrentIndex(2);
        saved.extras = Collections.singletonMap("key", "value");
        Audio449591_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED", request(intent("SAVE")));
        // Cleared after saving so the loaded playlist can only come from the file.
        Audio449591_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED", load(60000));
        Playlist loaded = Audio449591_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.matches(saved));
        assertFalse(loaded.matches(new Playlist()));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.source, loaded.source);
        assertEquals(saved.extras, loaded.extras);
        // A load within the max age leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio449591_PlaylistManager.readStatus(app));
    }

    private void saveAt(long timestamp) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serialises through Playlist.Loader, then rewrites only the JSON timestamp to set the
        // save time.
        new Playlist.Loader(playlist()).write(new DataOutputStream(bytes));
        write(new JSONObject(bytes.toString("UTF-8")).put("timestamp", timestamp).toString());
    }

    private void write(String text) throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void loadChecksTheSavedCopy() throws Exception {
        // Trace with a 60 s max age: a copy saved 1 s ago loads. Copies 120 s ahead or 120 s old
        // both answer STALE and leave no current playlist, so a save time in the future is refused
        // too. Max age 0 loads the 120-s-old copy, so zero turns the age check off. A truncated
        // file answers ERROR_LOADING, and a missing one NOT_FOUND.
        long now = System.currentTimeMillis();
        saveAt(now - 1000);
        assertEquals("PLAYLIST_LOADED", load(60000));
        Audio449591_PlaylistManager.setCurrentPlaylist(null);
        saveAt(now + 120000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(60000));
        saveAt(now - 120000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(60000));
        assertNull(Audio449591_PlaylistManager.getCurrentPlaylist());
        assertEquals("PLAYLIST_LOADED", load(0));
        write("{\"items\": [");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(0));
        app.deleteFile(FILE);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(0));
    }

    @Test
    public void cancelStopsExpanding() throws Exception {
        // radio stays null and release is not counted down, so the radio.m3u request blocks and
        // the expansion cannot finish by itself.
        serveRadio();
        Playlist source = playlist();
        Audio449591_PlaylistManager.setCurrentPlaylist(source);
        app.startService(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio449591_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio449591_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio449591_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio449591_track_types));
        // Waiting for requested guarantees the cancel arrives while the expansion is stuck on the
        // download.
        await(() -> requested.getCount() == 0);
        long start = System.currentTimeMillis();
        // CANCEL must answer within 4 s even though the server never replies. The current playlist
        // must still be the very object set before.
        assertEquals("ERROR CANCELLED_EXPANDING", request(intent("CANCEL")));
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertSame(source, Audio449591_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandedPlaylistReachesThePlayerWaitingForIt() {
        // Every source reports a one-second duration, so the player can start as soon as it is
        // given a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist template = playlist();
        // An empty template keeps the same id, so the player asked for track 1 of that playlist
        // cannot play until the expanded tracks arrive.
        template.items.clear();
        Audio449591_PlaylistManager.setCurrentPlaylist(template);
        app.startService(new Intent("com.evlerel.kuamieugene.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.evlerel.kuamieugene.extra.TRACK_INDEX", 1)
                .putExtra("com.evlerel.kuamieugene.extra.PLAYLIST_ID", template.id)
                .putExtra("com.evlerel.kuamieugene.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, intent("LOAD"), PendingIntent.FLAG_IMMUTABLE)));
        // The first answer comes from the LOAD the player started, and request() then returns the
        // EXPAND answer after it.
        await(() -> answers.size() > 0);
        assertEquals("PLAYLIST_EXPANDED", request(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio449591_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio449591_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio449591_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio449591_track_types)));
        AudioService player = Host.service(AudioService.class);
        await(player::isPlaying);
        // Index 1 of the expanded tracks is Evening Tone, the track queued by the PLAY intent.
        assertEquals("Evening Tone", player.getCurrentItem().title);
    }

    @Test
    public void refreshExpandsAndTheRowsFollow() throws Exception {
        // Release is counted down before serving, so radio requests are answered at once; the
        // first body lists one stream.
        radio = "#EXTM3U\nhttp://localhost:8931/one\n";
        release.countDown();
        serveRadio();
        Activity activity = Host.launch().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Five rows come from the app's tracks, with the one-stream radio list expanded.
        assertEquals(5, list.getAdapter().getItemCount());

        // Two more streams in the radio list must add two rows after refresh, taking the count
        // from 5 to 7.
        radio = "#EXTM3U\nhttp://localhost:8931/one\nhttp://localhost:8931/two\nhttp://localhost:8931/three\n";
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded while the refresh runs, and the rows are
        // counted only after it collapses.
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded());
        assertEquals(7, list.getAdapter().getItemCount());
        // Streams taken from the radio list carry the list entry's title, here Radio Playlist, not
        // a title of their own.
        AudioItem last = ((PlaylistAdapter) list.getAdapter()).playlist.getItem(6);
        assertEquals("http://localhost:8931/three", last.url);
        assertEquals("Radio Playlist", last.title);
    }
}
