/*
 * Runs an Android service that keeps an in-memory map of downloadable audio items, keyed by string
 * keys, and hands the real work to separate services: a downloader, a loader, a saver and an
 * updater. It starts each of them with an explicit intent and follows its results through local
 * broadcasts caught by four inner receivers. download() marks an item QUEUED, raises a foreground
 * notification, starts the downloader, and bumps a counter and a pending-key set. The downloader
 * receiver updates the item and the notification and counts the download down. When the counter
 * reaches zero, the map is saved if it changed and the notification is dropped. setCurrentFile and
 * the loader receiver swap which map is current through a static registry keyed by cache file
 * name. onCreate must run before any broadcast or download, because it sets the broadcaster and
 * registers the receivers.
 */
package com.evlerel.kuamieugene;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either through the LocalBinder returned by onBind or through the actions
 * handled in onStartCommand. Results from the other services come back through
 * LocalBroadcastManager, which delivers them on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file that the current map belongs to. It is stamped on each download
     * intent so a result can be matched back to it. While it is empty, saveIfChanged starts
     * nothing, because startSave returns at once on an empty name.
     */
    String currentFilename = "";

    // Times of the last change, of the last save and of the start of the save in flight
    private long lastAccessTime;
    /**
     * Both times start at 0, so a fresh service reports no change until a status change or a load
     * stamps lastAccessTime.
     */
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight. While it is set, startSave will not start a second
     * save for the same name. It is reset to "" when a SAVED, CANCELLED or ERROR result arrives
     * for that name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is in flight. It keeps loadFile from starting the same load
     * twice, and the loader receiver only acts on a CANCELLED, FILE_NOT_FOUND or ERROR result
     * whose name matches it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // Cache maps registered by file name.
    private static Map<String, AudioCacheMap> caches;

    /**
     * If set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Assigned in onCreate. Every broadcast method below dereferences it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcaster;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads still counted as running. download() adds one. The DOWNLOADED, CANCELLED
     * and ERROR paths and the updater results take one away, and a value below zero is clamped to
     * 0. Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeCount;

    /**
     * Keys with a download in flight. The set is created lazily and set back to null whenever its
     * last key is removed, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of a file to load once the save in flight ends. The saver receiver loads it after any
     * outcome, and loadFile clears it when it starts that same file.
     */
    private String pendingFilename = "";

    /**
     * Handed to every map this service creates or adopts. On success it sends DELETED with the key
     * and path; otherwise it sends an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastFileError(
                        key,
                        getString(R.string.unable_to_delete_file, path)
                );
        }
    };

    /**
     * Map built at construction. onCreate keeps it unless it is null or AudioCacheMap.EMPTY, and
     * attaches statusListener to it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Keeps the static registry in step with a name. A null or empty name is ignored, and a null
     * map removes the entry. The ConcurrentHashMap is created on first use, so registerCache("a",
     * null) on a fresh class creates an empty registry and removes nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();

            if (caches != null) {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Reads the "notfound_" + filename flag from this service's private preferences. The name must
     * not be null. An empty name yields false without touching the preferences.
     */
    static boolean isNotFound(Context ctx, String filename) {

        // Check if the file has been marked as not found.

        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }

        return result;

    }

    /**
     * Sets the flag read by isNotFound. apply() writes it to disk asynchronously, but later reads
     * through the same preferences object see it at once. Nothing in this class ever clears the
     * flag.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Looks up a registered map. It returns null for a null or empty name, for an unknown name, or
     * before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null)
            return caches.get(filename);
        return null;
    }

    /**
     * For example, a status change at 1000 ms after a save that started at 900 ms gives 1000 >
     * 900, so the result is true. A save that started at 1000 ms or later makes it false again.
     */
    private boolean hasChangedSinceSave() {
        // Indicates if the cache has been changed since the last time
        // it was saved.

        return lastAccessTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename. This runs when the last running download
     * finishes and again in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSave(currentFilename, cache);
        }
    }

    /**
     * Starts the saver for one map. The map is registered first, so the registry holds it under
     * the same name the intent carries. A repeated call for the name already being saved is
     * dropped. A call with a different name takes over savingFilename, so the saver receiver then
     * ignores results that still name the earlier file.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0)
            return;
        if (cache == null)
            return;
        if (!filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(
                    "com.evlerel.kuamieugene.extra.FILENAME",
                    filename
            );
            savingFilename = filename;
            // The saver receiver copies this value into lastSaveTime once the save is confirmed.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always saves the current map, but under whatever name the caller gives, which may differ
     * from currentFilename.
     */
    final void saveCache(String filename) {
        startSave(filename, cache);
    }

    @Override
    public final boolean downloadIfAbsent(String key) {
        return download(key, false, false, null);
    }

    /**
     * One builder is shared by every download notification, so text and progress set on it carry
     * over into later builds until they are overwritten. Its channel id matches the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    @Override
    public final boolean download(
            String key,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
        ) {

        if (isPending(key))
            return true;

        if (cache == null || key == null || key.length() == 0)
            return false;

        // Without overwrite, a cached entry is reused only if its file still exists. An entry
        // whose file is gone falls through and is downloaded again.
        if (!overwrite) {
            if (cache.isCached(key)) {
                final String path = cache.getFilePath(key);
                final File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.ItemState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(NAME_FROM_URI, key);
                    intent.putExtra(NAME_TO_PATH, path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
        }

        // Returning here before the counter and the notification are touched means an offline
        // attempt leaves activeCount unchanged.
        if (!ConnectivityUtils.isAvailable())
            return false;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Each started download adds exactly one. The isPending check above keeps a second call
        // for the same key from adding another.
        activeCount += 1;

        // Uses the same notification id that the PROGRESS handler updates, so progress replaces
        // this foreground notification instead of adding a new one.
        startForeground(R.id.audio_download_notification, notification);

        // Create a download task.
        // QUEUED is set and the new path is stored in the map before the downloader starts, so the
        // TO_PATH extra matches what the map holds. mkdirs also succeeds in effect when the
        // directory already exists.
        cache.setStatus(key, CacheItem.ItemState.QUEUED);
        File cacheDir = new File(cache.getDirectory());
        cacheDir.mkdirs();
        final String cacheItemPath = cache.createFilePath(key);
        cache.setFilePath(key, cacheItemPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(NAME_FROM_URI, key);
        intent.putExtra(NAME_TO_PATH, cache.getFilePath(key));
        intent.putExtra("com.evlerel.kuamieugene.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(NAME_AUTOPLAY, autoplay);
        // The downloader receiver compares this tag with currentFilename. If the current file has
        // changed by the time the result arrives, the result is also forwarded to the updater for
        // the file that was tagged.
        intent.putExtra("com.evlerel.kuamieugene.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.evlerel.kuamieugene.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra(NAME_AUTOPLAY_INTENT, autoplayIntent);
        // The overwrite argument only decides whether the cached copy above is reused. The
        // downloader is always sent false.
        intent.putExtra("com.evlerel.kuamieugene.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.evlerel.kuamieugene.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Marks the key so that repeated download calls return true early and so the result
        // handlers know to count it down.
        addPendingDownload(key);

        return true;

    }

    /**
     * Returns false when there is no map, the key is empty, connectivity is unavailable or the key
     * is not cached. If the file exists, it is deleted asynchronously and the callback updates the
     * item and broadcasts. If a path is recorded but the file is gone, the item is reset at once
     * with no broadcast. An empty path returns true and changes nothing.
     */
    @Override
    public final boolean deleteItem(final String key) {

        if (cache == null || key == null || key.length() == 0 || !ConnectivityUtils.isAvailable())
            return false;

        if (cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    // The item stays in the map: it is marked not downloaded and
                                    // READY, so a later download fetches it again.
                                    if (success) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.ItemState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastFileError(
                                                key,
                                                getString(R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            }
                    );
                    task.execute(path);
                    return true;
                }
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.ItemState.READY);
            }
            return true;
        }
        return false;

    }

    /**
     * CANCELLED carries only the file name, and both the loader and saver receivers use it.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(NAME_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A general error: the FILE extra is empty and there is no message extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlerel.kuamieugene.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Despite the parameter name, deleteListener and deleteItem pass the item key here, so FILE
     * carries the key and ERROR_MESSAGE carries the text.
     */
    final void broadcastFileError(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlerel.kuamieugene.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evlerel.kuamieugene.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null) &&
                (key != null) &&
                pendingDownloads.contains(key);
    }

    /**
     * Attached to every map that becomes current. Stamping lastAccessTime on each change is what
     * makes hasChangedSinceSave true, and so what makes saveIfChanged write the map. The status
     * goes out as its enum constant name.
     */
    private final StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemState status) {
            lastAccessTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evlerel.kuamieugene.extra.STATUS", status.name());
            intent.putExtra("com.evlerel.kuamieugene.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * DELETED carries the key in FROM_URI and the file path in TO_PATH, the same extras that
     * ALREADY_IN_CACHE uses.
     */
    final void broadcastDeleted(String key, String path) {
        // Send a local broadcast after an item is deleted from the cache.

        Intent intent = new Intent();
        intent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(NAME_FROM_URI, key);
        intent.putExtra(NAME_TO_PATH, path);
        broadcaster.sendBroadcast(intent);

    }

    final void broadcastDownloaded(String key, String path) {
        // Send a local broadcast after an item is downloaded.

        Intent intent = new Intent();

        intent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.DOWNLOADED");

        // Add data to the Intent

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(NAME_FROM_URI, key);
        intent.putExtra(NAME_TO_PATH, path);

        // Broadcasts the Intent.

        broadcaster.sendBroadcast(intent);

    }

    /**
     * Starts the loader unless that same name is already loading. A null or empty name does
     * nothing. If the name is the deferred pendingFilename, the deferral is cleared because the
     * load is now under way.
     */
    final void loadFile(String filename) {

        if (filename == null || filename.length() == 0)
            return;

        if (!filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(NAME_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }

    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {

        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(NAME_FILENAME, filename);
        broadcaster.sendBroadcast(intent);

    }

    /**
     * If nothing is registered under the name, a fresh empty map becomes current, is registered
     * and starts loading from disk. Otherwise the registered map is adopted and given this
     * service's listeners. With includeVolatile, the items of the outgoing map are merged into it
     * first. A null or empty name leaves an unregistered fresh map, because registerCache and
     * loadFile both ignore such names.
     */
    final void setCurrentFile(String filename, boolean includeVolatile) {

        // Set the name of the current cache file.

        AudioCacheMap toImport = getCache(filename);
        if (toImport == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            toImport.deleteCallback = deleteListener;
            toImport.statusListener = statusListener;
            // Merge the items of the previous cache into the registered one.
            if (includeVolatile && cache != null && toImport != cache)
                toImport.merge(cache);
            // The outgoing map is not detached from deleteListener or statusListener here; only
            // the adopted map receives new assignments.
            cache = toImport;
        }

        currentFilename = filename;


    }

    /**
     * This method and the accessors below delegate to the current map. They tolerate a null map
     * after onDestroy by doing nothing or by returning defaults.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final void setStatus(String key, CacheItem.ItemState status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(key, downloaded);
    }

    /**
     * With no map, it returns CacheItem.empty() rather than null, so callers need no null check.
     */
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cache != null)
            result = cache.getItem(key);
        else
            result = CacheItem.empty();
        return result;
    }

    /**
     * Uses contains, while isCached below uses isCached. The two ask the map different questions.
     */
    public final boolean isReady(String key) {
        boolean result;
        if (cache != null)
            result = cache.contains(key);
        else
            result = false;
        return result;
    }

    public final boolean isCached(String key) {
        boolean result;
        if (cache != null)
            result = cache.isCached(key);
        else
            result = false;
        return result;
    }

    public final String getFilePath(String key) {
        String result;
        if (cache != null)
            result = cache.getFilePath(key);
        else
            result = "";
        return result;
    }

    /**
     * Extra names that both the outgoing intents and the receivers below use, so each pair must
     * stay identical.
     */
    private static final String NAME_FROM_URI       = "com.evlerel.kuamieugene.extra.FROM_URI";
    private static final String NAME_TO_PATH        = "com.evlerel.kuamieugene.extra.TO_PATH";
    private static final String NAME_FILENAME       = "com.evlerel.kuamieugene.extra.FILENAME";
    private static final String NAME_MERGE_AND_DELETE =
            "com.evlerel.kuamieugene.extra.MERGE_AND_DELETE";

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. A merge load
     * folds another file into the current map. A normal load installs the file that is current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.evlerel.kuamieugene.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // The cache data has been loaded.
                final String filename = intent.getStringExtra(NAME_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge mode applies only to a file other than the current one that has a
                    // registered map. That map takes in the current items, becomes current under
                    // currentFilename, and replaces the registry entry for that name. The old file
                    // in the app's files directory is then deleted, flagged not found and dropped
                    // from the registry.
                    if (intent.getBooleanExtra(NAME_MERGE_AND_DELETE, false)) {
                        // The loaded file is no longer needed, delete it after merge.
                        boolean doUpdate = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap toImport = getCache(filename);
                            if (toImport != null) {
                                if (toImport != null) {
                                    toImport.deleteCallback = deleteListener;
                                    toImport.statusListener = statusListener;
                                    if (toImport != cache && cache != null)
                                        toImport.merge(cache);
                                    cache = toImport;
                                    // Re-registers the merged map under the current name,
                                    // replacing the map that was there, so
                                    // getCache(currentFilename) returns the adopted one.
                                    registerCache(currentFilename, cache);
                                }
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of this delete is ignored; the file is flagged
                                    // not found either way.
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onResult(boolean success) {}
                                            });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                                // LOADED is broadcast, with the merged file's name, only when a
                                // registered map was actually merged.
                                doUpdate = true;
                            }
                        }
                        if (doUpdate) {
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Re-resolves the current name through the registry and merges in items
                        // added while loading. loadingFilename is cleared only afterwards. If no
                        // map turned out to be registered, setCurrentFile's own loadFile call
                        // therefore sees the same name still loading and does not start the load
                        // again.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.evlerel.kuamieugene.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(NAME_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evlerel.kuamieugene.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(NAME_FILENAME);
                // When a file to be merged does not exist, it is only flagged as not found. The
                // error broadcast is kept for normal loads.
                if (intent.getBooleanExtra(NAME_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.evlerel.kuamieugene.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(NAME_FILENAME);
                // Errors in merge mode are ignored and leave loadingFilename untouched.
                if (!intent.getBooleanExtra(NAME_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }
    private static final String NAME_KEY = "com.evlerel.kuamieugene.extra.KEY";
    private static final String NAME_PATH = "com.evlerel.kuamieugene.extra.PATH";
    private static final String NAME_AUTOPLAY = "com.evlerel.kuamieugene.extra.AUTOPLAY";
    private static final String NAME_AUTOPLAY_INTENT = "com.evlerel.kuamieugene.extra.AUTOPLAY_INTENT";

    /**
     * Handles downloader results. A result is applied to the current map when its tag names
     * currentFilename or when the current map already holds the key. Counting down follows the tag
     * or the pending set instead.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Intent action
            String action = intent.getAction();

            final String audioCacheFilename =
                    intent.getStringExtra("com.evlerel.kuamieugene.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFilename =
                    (audioCacheFilename != null) &&
                            (audioCacheFilename.equals(currentFilename));

            if ("com.evlerel.kuamieugene.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // A file is being downloaded.

                final String key = intent.getStringExtra(NAME_FROM_URI);
                // DOWNLOADING marks the key pending without changing activeCount, so a download
                // that this service did not count still appears pending.
                if (key != null && key.length() > 0 &&
                        (isCurrentFilename || cache.contains(key))) {
                    String path = intent.getStringExtra(NAME_TO_PATH);
                    cache.setStatus(key, CacheItem.ItemState.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(NAME_FROM_URI, key);
                    downloadingIntent.putExtra(NAME_TO_PATH, path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            // A download is always broadcast once the current map takes it. Separately, a download
            // tagged with another file is forwarded to the updater.
            if ("com.evlerel.kuamieugene.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // A file was downloaded.

                final String key = intent.getStringExtra(NAME_FROM_URI);
                if (key == null || key.length() == 0) {
                    // nothing to do
                } else if (isCurrentFilename || cache.contains(key)) {
                    String path = intent.getStringExtra(NAME_TO_PATH);
                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.ItemState.DOWNLOADED);
                    // The autoplay intent fires only after the item is marked DOWNLOADED. An
                    // intent that has already been cancelled is ignored.
                    if (intent.getBooleanExtra(NAME_AUTOPLAY, false)) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra(NAME_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Broadcast the download in any case, but only count it down
                    // if it belongs to the current cache or is pending.
                    boolean doFinalUpdate = isCurrentFilename || isPending(key);

                    // Removal must come after doFinalUpdate is computed, because isPending would
                    // be false once the key is gone.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);
                    if (doFinalUpdate) {
                        activeCount -= 1;
                        // Only the last running download saves the map and takes down the
                        // notification; stopForeground(true) also removes it.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // If the download belongs to another cache file, send an Intent
                // to AudioCacheUpdater to record the downloaded file in that file.
                if (!isCurrentFilename) {
                    // Also runs when the current map handled the result above. A missing tag, key
                    // or path ends onReceive here. No later action branch can apply to the same
                    // intent, so nothing is skipped.
                    final String path = intent.getStringExtra(NAME_TO_PATH);
                    if (audioCacheFilename == null ||
                            audioCacheFilename.isEmpty() ||
                            key == null || key.isEmpty() ||
                            path == null || path.isEmpty())
                        return;
                    Intent updaterIntent = new Intent(
                            "com.evlerel.kuamieugene.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class);
                    // Copies every downloader extra, including the autoplay flag and intent, into
                    // the updater intent. The updater SAVED handler reads those same extra names
                    // from the updater's broadcast.
                    if (intent != null)
                        updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.evlerel.kuamieugene.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    updaterIntent.putExtra(NAME_KEY, key);
                    updaterIntent.putExtra(NAME_PATH, path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }

            }

            // Turns the target path into a notification line showing the file name and a progress
            // bar. For example, "/a/b/song.mp3" shows "song.mp3". A backslash is searched only if
            // there is no slash at all.
            if ("com.evlerel.kuamieugene.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Download progress

                final String key = intent.getStringExtra(NAME_FROM_URI);
                if (key == null || key.length() == 0) {
                    // nothing to do
                } else if (isCurrentFilename || cache.contains(key)) {
                    long bytes = intent.getLongExtra(
                            "com.evlerel.kuamieugene.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.evlerel.kuamieugene.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra(NAME_TO_PATH);
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int startIndex = fileName.lastIndexOf('/');
                        if (startIndex < 0)
                            startIndex = fileName.lastIndexOf('\\');
                        if (startIndex >= 0)
                            fileName = fileName.substring(startIndex + 1);
                    }

                    // Byte counts are cast to int for the progress bar. When TOTAL_BYTES is
                    // missing, both values are 0, and setProgress(0, 0, false) shows no bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) bytes, false)
                            .build();

                    // Reposts under the foreground notification id, so the foreground notification
                    // itself shows the progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.evlerel.kuamieugene.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Cancelled

                final String key = intent.getStringExtra(NAME_FROM_URI);
                if (key == null || key.length() == 0) {
                    // nothing to do
                } else {
                    // The status is set only when the current map takes the result, while counting
                    // down follows the tag or the pending set below.
                    if (isCurrentFilename || cache.contains(key))
                        cache.setStatus(key, CacheItem.ItemState.CANCELLED);
                    // Downloads tagged with the current file or still pending are counted down,
                    // also when the current map does not hold the key.
                    if (isCurrentFilename || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

            if ("com.evlerel.kuamieugene.FileDownloader.broadcast.ERROR".equals(action)) {

                // Error

                final String key = intent.getStringExtra(NAME_FROM_URI);
                if (key == null || key.length() == 0) {
                    // nothing to do
                } else {
                    // A message, when present, is sent in the FILE extra; broadcastFileError
                    // instead puts the key in FILE and the text in ERROR_MESSAGE.
                    if (isCurrentFilename || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.ItemState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.evlerel.kuamieugene.extra.ERROR_MESSAGE");
                        if (errorMessage == null || errorMessage.length() == 0) {
                            broadcastError();
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.evlerel.kuamieugene.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                    }
                    // As for CANCELLED, a pending download is counted down whichever map holds it.
                    if (isCurrentFilename || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

        }
    }

    /**
     * Handles updater results for downloads that were recorded into another cache file. It never
     * changes the current map, only the pending set, the counter and broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.evlerel.kuamieugene.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Cache map has been updated.
                String key = intent.getStringExtra(NAME_KEY);
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra(NAME_PATH);
                    // Autoplay
                    if (intent.getBooleanExtra(NAME_AUTOPLAY, false)) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra(NAME_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Each pending download is counted down once. If the current map took the
                    // DOWNLOADED result, the key was already removed there and this reaches the
                    // else branch. If the map did not hold the key, the key is still pending and
                    // the count drops here. The isPending check also guarantees pendingDownloads
                    // is not null on the next line.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evlerel.kuamieugene.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String key = intent.getStringExtra(NAME_KEY);
                if (key != null && key.length() > 0) {
                    // Only downloads still pending are counted down, so a key already settled by
                    // the downloader receiver is not counted twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evlerel.kuamieugene.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Error
                String key = intent.getStringExtra(NAME_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles saver results. Only the save named by savingFilename is acted on; a stale result for
     * an earlier name is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evlerel.kuamieugene.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // If the saved filename matches the filename being saved currently,
                // broadcast a "Saved" action.

                final String filename = intent.getStringExtra(NAME_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    // Stamped with the time the save started, so changes made while it ran, and
                    // later ones, make hasChangedSinceSave true again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evlerel.kuamieugene.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(NAME_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);

                    // The save slot is freed before any deferred load starts, whatever the outcome
                    // of the save.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }

                }
            } else if ("com.evlerel.kuamieugene.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // If the cancelled filename matches the filename being saved currently,
                // broadcast a "Cancelled" action.

                final String filename = intent.getStringExtra(NAME_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed.
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }

                }
            } else if ("com.evlerel.kuamieugene.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // If the failed filename matches the filename being saved currently,
                // broadcast an "Error" action.

                final String filename = intent.getStringExtra(NAME_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    // A failed save also leaves lastSaveTime unchanged, so a later saveIfChanged
                    // tries again.
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }

                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The broadcaster is set first, since every receiver registration below goes through it.
        // The channel must exist before download() calls startForeground on Android O and later.
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // A low-importance channel that stays off the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Also replaces the shared EMPTY map, so statusListener is never attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;

        // Each filter lists exactly the actions that its receiver's onReceive checks, plus the
        // default category that every broadcast here adds.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlerel.kuamieugene.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evlerel.kuamieugene.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evlerel.kuamieugene.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evlerel.kuamieugene.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evlerel.kuamieugene.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(
                        downloaderReceiver,
                        filter
                );
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlerel.kuamieugene.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evlerel.kuamieugene.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evlerel.kuamieugene.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(
                    saverReceiver,
                    filter
                );
                // Registration starts with no save or load in flight, so the first request is
                // never dropped as a duplicate.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlerel.kuamieugene.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evlerel.kuamieugene.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evlerel.kuamieugene.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evlerel.kuamieugene.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(
                    loaderReceiver,
                    filter
                );
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlerel.kuamieugene.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evlerel.kuamieugene.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evlerel.kuamieugene.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(
                    updaterReceiver,
                    filter
                );
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is released, so no late result can reach a
        // null map.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before the map is nulled below, because startSave needs the map and registers
        // it in the static registry, where it outlives this instance.
        saveIfChanged();

        // The registry may still hold this map, so its listeners are detached to stop it calling
        // back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Nothing is released here; the static registry keeps every registered map.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with an action. With START_NOT_STICKY, the system never restarts the
        // service with a null intent.
        final String action = intent.getAction();

        if (action.equals("com.evlerel.kuamieugene.AudioCache.action.START")) {
            // Do nothing.
        } else if ("com.evlerel.kuamieugene.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra(NAME_FILENAME);
            // An empty name falls back to the current file. If both are empty, saveCache returns
            // without doing anything.
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            // With ONLY_IF_CHANGED, the save happens only when a status change or load has come
            // after the last confirmed save.
            if (!intent.getBooleanExtra("com.evlerel.kuamieugene.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if ("com.evlerel.kuamieugene.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra(NAME_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            // Loading the name that is already loading is ignored by loadFile.
            loadFile(filename);
        } else if ("com.evlerel.kuamieugene.AudioCache.action.SET_ITEM".equals(action)) {
            // Nothing to do.
        } else if ("com.evlerel.kuamieugene.AudioCache.action.DOWNLOAD".equals(action)) {
            // The boolean result is dropped. Callers learn the outcome only from the broadcasts.
            download(
                    intent.getStringExtra(NAME_FROM_URI),
                    intent.getBooleanExtra("com.evlerel.kuamieugene.extra.OVERWRITE", false),
                    intent.getBooleanExtra(NAME_AUTOPLAY, false),
                    intent.getParcelableExtra(NAME_AUTOPLAY_INTENT)
            );
        } else if ("com.evlerel.kuamieugene.AudioCache.action.DELETE".equals(action)) {
            // The result is dropped. A deletion that never starts sends no broadcast.
            deleteItem(intent.getStringExtra(NAME_FROM_URI));
        }

        // Don't restart the service after it has been killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
