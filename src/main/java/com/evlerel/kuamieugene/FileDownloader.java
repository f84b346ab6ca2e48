/*
 * Runs as a started, unbound service: each start intent either queues a download of its FROM_URI
 * on a single worker thread or asks to cancel downloads of that URI. The main thread counts
 * downloads per URI in active, and each worker task posts back to the main thread when finished to
 * drop its count and stop the service once nothing is left. Cancellation goes by time: a CANCEL
 * records its TIMESTAMP, and the worker checks before starting and after each read whether a
 * cancel at or after its own request time exists.
 */
package com.evlerel.kuamieugene;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download after another on a worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL is
 * taken on the main thread, so it reaches a download that is running or waiting.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.evlerel.kuamieugene.extra.";
    private static final String BROADCAST = "com.evlerel.kuamieugene.FileDownloader.broadcast.";
    /** Least time between two PROGRESS broadcasts of a download. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * One worker thread, so downloads run strictly in the order their start intents arrive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Downloads waiting or running, by URI; used on the main thread only. */
    private final Map<String, Integer> active = new HashMap<>();
    /** The latest CANCEL time by URI: it stops the downloads of that URI asked for before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Newest startId seen; stopSelf(lastStartId) stops the service only if no newer start came in,
     * since stopSelf(int) ignores outdated ids.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A CANCEL for a URI with no download waiting or running is answered with CANCELLED at once,
     * so an entry left QUEUED or DOWNLOADING is put right.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.evlerel.kuamieugene.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A URI in active has a download waiting or running, so the cancel time is stored for
            // the worker to find; a missing TIMESTAMP falls back to now, cancelling every request
            // of that URI made up to this moment.
            if (active.containsKey(uri)) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            } else {
                broadcast("CANCELLED", intent);
                // Stops only when nothing is queued, so a stray cancel does not end pending
                // downloads.
                if (active.isEmpty())
                    stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        // Counts requests per URI: two queued downloads of one URI take the count to 2, back to 1
        // when the first finishes, and the entry goes with the second.
        Integer count = active.get(uri);
        active.put(uri, count == null ? 1 : count + 1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent, uri);
                // The bookkeeping is posted back to the main thread because active is a plain
                // HashMap used only there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int left = active.get(uri) - 1;
                        if (left > 0) {
                            active.put(uri, left);
                        } else {
                            active.remove(uri);
                            // Clearing the cancel time with the URI's last download keeps an old
                            // cancel from catching a later request, notably one without TIMESTAMP.
                            cancelTimes.remove(uri);
                        }
                        if (active.isEmpty())
                            stopSelf(lastStartId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * A request is cancelled when a cancel time at or after its own exists: requested at 1000, a
     * cancel at 1200 stops it, one at 900 does not.
     */
    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        return cancelled != null && cancelled >= requested;
    }

    private void download(Intent request, String uri) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A request without TIMESTAMP counts as time 0, so any recorded cancel of its URI stops
        // it.
        long requested = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, requested)) {
            broadcast("CANCELLED", request);
            return;
        }
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(request, getString(R.string.error_download_exists, file.getPath()));
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.error_download_status, code));
                return;
            }
            String type = connection.getContentType();
            // Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg"; a missing header gives the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(request, getString(R.string.error_download_type, mimeType));
                return;
            }
            long total = connection.getContentLength();
            boolean cancelled = false;
            // The file is created or truncated only here, after the status and type checks have
            // passed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Starting at 0 makes the first chunk always send PROGRESS; later ones wait at
                // least PROGRESS_INTERVAL_MS.
                long shown = 0;
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after every read, so a cancel takes effect within one chunk of up to
                    // 8192 bytes; the chunk just read is not written.
                    if (isCancelled(uri, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - shown >= PROGRESS_INTERVAL_MS) {
                        shown = now;
                        Intent progress = result("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // The partial file is deleted after try-with-resources has closed both streams.
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", request);
            } else {
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException e) {
            // An I/O failure at any stage deletes the file at TO_PATH before ERROR carries the
            // exception text.
            file.delete();
            broadcastError(request, getString(R.string.error_download_failed, e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** A broadcast carrying the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY... */
    private static Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
