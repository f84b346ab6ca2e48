/*
 * Robolectric tests of AudioCacheService against a local HttpServer. They cover a download with
 * autoplay, reuse of a cached file, delete, saving and reloading a cache file, the screen merging
 * its old cache file, syncing states with the files on disk, cancel, error answers, and downloads
 * that finish after the current cache file has changed. setUp clears every cache name the tests
 * use and starts a server whose answer depends on the path. Tests drive the service through
 * intents or direct calls and poll with await.
 */
package com.evlerel.kuamieugene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evlerel.kuamieugene.CacheItem.ItemState;
import com.evlerel.kuamieugene.host.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Services.class, Host.Dialogs.class})
public class AudioCacheTest {
    // Extra keys are this prefix followed by the name, as in X + "FROM_URI".
    private static final String X = "com.evlerel.kuamieugene.extra.";
    // All 20000 bytes are zero except index 7, which setUp sets to 7. A copy that drops or shifts
    // bytes then fails the byte-for-byte comparison.
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    // The server's handler threads add to this list while the test thread reads it, so it must be
    // thread-safe. Its size counts the requests made.
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    private final List<String> heard = new ArrayList<>();
    // Holds /slow responses after their first bytes until a test counts it down. tearDown always
    // counts it down.
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Registering null under each name means no map from an earlier test is found under these
        // names.
        for (String name : new String[]{"audio_cache.dat", "Audio449591_cache.dat", "a.dat", "b.dat", "t.dat"})
            AudioCacheService.registerCache(name, null);
        SONG[7] = 7;
        // /missing answers 404, *.html is a web page, /slow holds back all but its first bytes.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every answer, including a 404 or a web page, declares the full length and sends the
            // song body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 100);
                // The first 100 bytes are flushed before any wait, so a /slow download has begun,
                // and its state can change, while the rest is held back.
                out.flush();
                if (path.startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(SONG, 100, SONG.length - 100);
            } catch (InterruptedException e) {
                // When interrupted, the rest of the body is not sent and the handler's thread
                // keeps its interrupt flag.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing first lets a held /slow handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private static void await(BooleanSupplier done) {
        // The test fails with "timed out" when Host.await gives up before done turns true.
        assertTrue("timed out", Host.await(done));
    }

    /** Notes the cache service's broadcasts of that name. */
    private void listen(String name) {
        IntentFilter filter = new IntentFilter("com.evlerel.kuamieugene.AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receivers are called on the main looper, so a plain list serves.
                heard.add(name);
            }
        }, filter);
    }

    private Intent cacheIntent(String action, String uri) {
        // The intent names AudioCacheService explicitly, with the action prefix followed by the
        // given action; FROM_URI may be null.
        return new Intent("com.evlerel.kuamieugene.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri);
    }

    private AudioCacheService start(Intent intent) {
        app.startService(intent);
        // Idling the main looper runs the service's start before Host.service looks up the
        // instance.
        shadowOf(Looper.getMainLooper()).idle();
        return Host.service(AudioCacheService.class);
    }

    private AudioCacheService download(String url) throws InterruptedException {
        AudioCacheService service = start(cacheIntent("DOWNLOAD", url));
        await(() -> service.getItem(url).state == ItemState.DOWNLOADED);
        return service;
    }

    @Test
    public void downloadLandsInTheCacheAndPlays() throws Exception {
        String url = base + "/song.mp3";
        // FLAG_IMMUTABLE is given for the PendingIntent. The test expects the service to fire it
        // once the download is done.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = start(cacheIntent("DOWNLOAD", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        await(() -> service.getItem(url).state == ItemState.DOWNLOADED);

        assertTrue(service.isCached(url));
        // The file equals SONG byte for byte, so both parts of the body were written.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedFileIsNotFetchedAgainWhileItIsThere() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);
        // A second request while the file exists returns the item to READY without a new fetch and
        // leaves no download running.
        service.download(url, false, false, null);
        Host.settle();
        assertEquals(ItemState.READY, service.getItem(url).state);
        assertEquals(1, accepts.size());
        assertTrue("no download runs", shadowOf(service).isForegroundStopped());

        // Once the file is deleted, the same request downloads again, and the request count rises
        // to 2.
        new File(service.getFilePath(url)).delete();
        service.download(url, false, false, null);
        await(() -> service.getItem(url).state == ItemState.DOWNLOADED);
        assertEquals(2, accepts.size());
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);
        File file = new File(service.getFilePath(url));
        // DELETE removes the file and sets the item back to READY.
        start(cacheIntent("DELETE", url));
        await(() -> !service.isCached(url));

        assertFalse(file.exists());
        assertEquals(ItemState.READY, service.getItem(url).state);
    }

    @Test
    public void savedCacheLoadsTheSame() throws Exception {
        // START without a URI only brings up the service and its current cache map.
        AudioCacheService service = start(cacheIntent("START", null));
        AudioCacheMap saved = service.cache;
        // k1 is a downloaded item with a file, and k2 is a paused item at progress 1234 without
        // one; both kinds must survive the round trip.
        saved.setFilePath("k1", saved.createFilePath("http://localhost/a.mp3"));
        service.setDownloaded("k1", true);
        service.setStatus("k1", ItemState.DOWNLOADED);
        service.setProgress("k2", 1234);
        service.setStatus("k2", ItemState.PAUSED);
        listen("SAVED");
        start(cacheIntent("SAVE_CACHE", null).putExtra(X + "FILENAME", "t.dat"));
        // Loading only starts after the SAVED broadcast, so t.dat has been fully written.
        await(() -> heard.contains("SAVED"));
        // Clearing the registration means getCache turning non-null signals that the load has
        // finished.
        AudioCacheService.registerCache("t.dat", null);
        start(cacheIntent("LOAD_CACHE", null).putExtra(X + "FILENAME", "t.dat"));
        await(() -> AudioCacheService.getCache("t.dat") != null);

        AudioCacheMap loaded = AudioCacheService.getCache("t.dat");
        for (String key : new String[]{"k1", "k2"}) {
            CacheItem a = saved.getItem(key);
            CacheItem b = loaded.getItem(key);
            assertTrue(loaded.contains(key));
            assertEquals(a.cached, b.cached);
            assertEquals(a.state, b.state);
            assertEquals(a.fileName, b.fileName);
            assertEquals(a.progress, b.progress);
        }
    }

    @Test
    public void screenMergesAndDeletesTheOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("http://localhost/old.mp3", true);
        // The cache file is written under the screen's old name before launch.
        assertTrue(AudioCacheSaver.write(app, "Audio449591_cache.dat", old));
        Host.launch();
        // The file disappearing marks that the merge has finished.
        await(() -> !app.getFileStreamPath("Audio449591_cache.dat").exists());

        AudioCacheService service = Host.service(AudioCacheService.class);
        // After the merge the service works on audio_cache.dat, registered under that name, and
        // holds the old file's entries.
        assertEquals("audio_cache.dat", service.currentFilename);
        assertSame(service.cache, AudioCacheService.getCache("audio_cache.dat"));
        assertTrue(service.isCached("http://localhost/old.mp3"));
    }

    /** The screen's CacheSyncTask keeps a cached track whose file is there and drops one whose file is gone. */
    @Test
    public void screenBringsCacheStatesInLineWithTheFiles() throws Exception {
        // External storage is marked mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These URLs only serve as keys. The test writes song's file itself and leaves live with a
        // path but no file.
        String song = "http://localhost:8931/song.wav";
        String live = "http://localhost:8931/live";
        AudioCacheMap map = new AudioCacheMap(null);
        String path = map.createFilePath(song);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), SONG);
        map.setFilePath(song, path);
        map.setFilePath(live, map.createFilePath(live));
        map.setDownloaded(song, true);
        map.setDownloaded(live, true);
        // The map is registered under audio_cache.dat so the screen's service works on this map.
        AudioCacheService.registerCache("audio_cache.dat", map);

        Host.launch();
        // The entry without a file is dropped, and the one whose file exists stays cached.
        await(() -> !map.isCached(live));
        assertTrue(map.isCached(song));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        AudioCacheService service = start(cacheIntent("DOWNLOAD", url));
        // DOWNLOADING is reached once the first 100 bytes have arrived while the handler is held.
        await(() -> service.getItem(url).state == ItemState.DOWNLOADING);
        // The cancel goes to FileDownloader and names the URL, a timestamp and the service's
        // current cache file.
        app.startService(new Intent("com.evlerel.kuamieugene.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "AUDIO_CACHE_FILENAME", service.currentFilename));
        shadowOf(Looper.getMainLooper()).idle();
        // The rest of the body is released only after the cancel has been handled, so the download
        // is still running when it is cancelled.
        release.countDown();

        await(() -> service.getItem(url).state == ItemState.CANCELLED);
        // A cancelled download leaves no partial file.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void errorStatusAndRefusedTypeEndInError() throws Exception {
        String missing = base + "/missing.mp3";
        String page = base + "/page.html";
        // The 404 from /missing and the text/html type of page.html must both end the item in
        // ERROR.
        AudioCacheService service = start(cacheIntent("DOWNLOAD", missing));
        start(cacheIntent("DOWNLOAD", page));
        await(() -> service.getItem(missing).state == ItemState.ERROR && service.getItem(page).state == ItemState.ERROR);

        assertFalse(service.isCached(page));
        assertFalse(new File(service.getFilePath(page)).exists());

        // A download of another cache file that fails after the switch still ends the notification.
        service.setCurrentFile("a.dat", false);
        String other = base + "/missing-other.mp3";
        service.download(other, false, false, null);
        service.setCurrentFile("b.dat", false);
        // The foreground notification still ends, and the failed URL is neither pending nor in
        // b.dat's map.
        await(() -> shadowOf(service).isForegroundStopped());
        assertFalse(service.isPending(other));
        assertFalse(service.cache.contains(other));
    }

    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = start(cacheIntent("START", null));
        service.setCurrentFile("a.dat", false);
        // This keeps a.dat's map so its file path for the URL can be compared later.
        AudioCacheMap other = service.cache;
        service.download(url, false, false, null);
        // The current file switches to b.dat while the download for a.dat is still running.
        service.setCurrentFile("b.dat", false);
        listen("DOWNLOADED");
        await(() -> heard.contains("DOWNLOADED"));

        // The finished download stays out of b.dat's map.
        assertFalse(service.cache.contains(url));
        AudioCacheMap stored = new AudioCacheMap(null);
        // a.dat is read from disk into a new map, showing that the result was written into that
        // cache file.
        try (DataInputStream in = new DataInputStream(app.openFileInput("a.dat"))) {
            stored.read(in);
        }
        assertTrue(stored.isCached(url));
        // The stored entry keeps the path that a.dat's map gave the URL, and the file exists
        // there.
        assertEquals(other.getFilePath(url), stored.getFilePath(url));
        assertTrue(new File(stored.getFilePath(url)).exists());
    }
}
