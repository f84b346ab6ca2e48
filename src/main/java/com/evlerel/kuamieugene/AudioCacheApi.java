/*
 * Operations a bound client runs on the audio cache, each by track key: downloading when absent or
 * forced, deleting, and recording playback position and status; StatusListener receives status
 * changes.
 */
package com.evlerel.kuamieugene;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState status);
    }

    boolean downloadIfAbsent(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String key);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.ItemState status);
}
