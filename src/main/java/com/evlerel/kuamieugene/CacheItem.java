package com.evlerel.kuamieugene;

// SKELETON: to be written (issue 7).
class CacheItem {
    enum ItemState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR}

    boolean cached;
    ItemState state = ItemState.NONE;
    String fileName;

    static CacheItem empty() {
        return new CacheItem();
    }
}
