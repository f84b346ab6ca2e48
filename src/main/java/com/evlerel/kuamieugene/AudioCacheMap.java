package com.evlerel.kuamieugene;

// SKELETON: to be written (issue 7).
class AudioCacheMap {
    interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    DeleteCallback deleteCallback;

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean contains(String key) {
        return false;
    }

    boolean isCached(String key) {
        return false;
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    CacheItem.ItemState getState(String key) {
        return CacheItem.ItemState.NONE;
    }

    String getFilePath(String key) {
        return "";
    }

    void setFilePath(String key, String path) {
    }

    String createFilePath(String key) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    void setStatus(String key, CacheItem.ItemState state) {
    }

    void setDownloaded(String key, boolean downloaded) {
    }

    void setProgress(String key, int progress) {
    }

    void merge(AudioCacheMap other) {
    }
}
