/*
 * Holds one track's cache record as plain mutable fields, starting as not cached with state NONE;
 * empty() is the factory for such a blank record.
 */
package com.evlerel.kuamieugene;

/**
 * One track in the audio cache: whether its file is downloaded, what the screen or the downloader
 * last did with it, its file's name in the cache directory and its stored playback position.
 */
class CacheItem {
    /** The one state enum of the screen and the cache service. */
    enum ItemState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR}

    /**
     * Set separately from state, so an item can be cached whatever its state says.
     */
    boolean cached;
    ItemState state = ItemState.NONE;
    /** The file's name within AudioCacheMap.getDirectory(); null before a path is set. */
    String fileName;
    /** The stored playback position. */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
