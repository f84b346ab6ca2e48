/*
 * Keeps one record per track URL (downloaded flag, state, file name, playback position), writes
 * and reads them in a compact binary form, and picks unique file names in one shared external
 * folder. Only file names are stored; full paths are rebuilt from getDirectory on each call. The
 * status and delete callbacks are copied from their volatile fields into locals and called after
 * the lock is released.
 */
package com.evlerel.kuamieugene;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's items by key (the track's URL). The cache service changes it on the main thread,
 * while the loader, saver, updater and the screen's CacheSyncTask use it from worker threads, so
 * every access holds the map's lock; the listeners are called without it.
 */
class AudioCacheMap {
    interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * One shared instance, so items set on it are seen by every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener assigned on one thread is seen by the threads calling setStatus and
     * setFilePath, which read it without the lock.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The item itself, or an empty one (not added) for an unknown key. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so reading an unknown key never grows the map and contains
        // stays false.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.ItemState getState(String key) {
        return getItem(key).state;
    }

    /** The item's file in getDirectory(), or "" when it has none. */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null)
            return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Keeps the name of the path's file. When the item had another file, that file is deleted
     * and deleteCallback told.
     */
    void setFilePath(String key, String path) {
        String oldPath;
        String newPath;
        synchronized (this) {
            // Old and new paths are read under one lock so they describe the same moment; the
            // deletion runs outside it. Only the name is kept, so a path outside getDirectory is
            // later reported inside it. Example: old name "a.mp3" and path "/x/b.mp3" keep "b.mp3"
            // and delete a.mp3 in getDirectory.
            oldPath = getFilePath(key);
            item(key).fileName = new File(path).getName();
            newPath = getFilePath(key);
        }
        File oldFile = new File(oldPath);
        // Nothing is deleted when the item had no file (empty path), the name did not change, or
        // the old file is already gone; the callback hears only attempted deletes, with
        // File.delete's result.
        if (oldPath.length() > 0 && !oldPath.equals(newPath) && oldFile.exists()) {
            boolean success = oldFile.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null)
                callback.onDeleted(key, oldPath, success);
        }
    }

    /**
     * A path in getDirectory() named after the key's last path segment, numbered ("song-1.mp3")
     * while a file or another item already has that name.
     */
    synchronized String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and hyphen become underscores:
        // "my song.mp3" gives "my_song.mp3". A URL with no path segment gives "audio".
        name = name == null ? "audio" : name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // With no dot, or only a leading one, the number goes at the end: ".mp3" gives ".mp3-1".
        if (dot <= 0)
            dot = name.length();
        File file = new File(getDirectory(), name);
        // Tries "song.mp3", then "song-1.mp3", "song-2.mp3" and so on, until the name is neither
        // on disk nor held by an item.
        for (int i = 1; file.exists() || isNameUsed(file.getName()); i++)
            file = new File(getDirectory(), name.substring(0, dot) + "-" + i + name.substring(dot));
        return file.getPath();
    }

    /**
     * Runs under the lock taken by createFilePath and scans every item, so its cost grows with the
     * map.
     */
    private boolean isNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName))
                return true;
        }
        return false;
    }

    /**
     * The audio folder on external storage (the screen checks the files only while it is
     * mounted).
     */
    String getDirectory() {
        // Runs without the lock and builds a new path from the external storage root on every
        // call.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evlerel.kuamieugene/cache/audio").getPath();
    }

    /** Tells statusListener, whether or not the state changed. */
    void setStatus(String key, CacheItem.ItemState state) {
        synchronized (this) {
            // item adds the key when it is missing, so setting a status also creates the record.
            item(key).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    /** Stores the track's playback position. */
    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** Takes the other map's items; they replace this map's items under the same keys. */
    void merge(AudioCacheMap other) {
        // Copies the other map's entries under its lock, then inserts them under this one's, never
        // holding both at once. The CacheItem objects themselves are shared, so later changes
        // through either map show in both.
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /**
     * Callers must hold the lock; an unknown key gets a blank CacheItem, which is stored.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Writes the item count, then each item's key, cached flag, state, file name and position. */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            // A null file name is written as empty and read back as null, so it survives the round
            // trip.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote. Nothing is added when the read fails; items the map already holds
     * are newer than the file and stay.
     */
    void read(DataInputStream in) throws IOException {
        // A count of zero or less reads no items.
        Map<String, CacheItem> read = new HashMap<>();
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            item.state = CacheItem.ItemState.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            if (item.fileName.length() == 0)
                item.fileName = null;
            item.progress = in.readInt();
            read.put(key, item);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : read.entrySet()) {
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
