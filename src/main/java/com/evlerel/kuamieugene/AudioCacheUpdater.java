/*
 * Updates a cache file that is not the active one in a single worker-thread pass: the map is found
 * or loaded, the download recorded, and the file written back. Setting the file name, then the
 * downloaded flag, then the status means statusListener sees a record whose file and flag are
 * already set. The broadcast carries every extra of the request so receivers can match KEY and
 * PATH.
 */
package com.evlerel.kuamieugene;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to a cache file other than the cache service's current one
 * (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH) in that file's map, the registered one or else
 * the one read from the file, writes the file and broadcasts SAVED or ERROR with all the
 * request's extras. It is started as a foreground service and so goes foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.evlerel.kuamieugene.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String result = "ERROR";
        String filename = intent.getStringExtra("com.evlerel.kuamieugene.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evlerel.kuamieugene.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                // A map made here is not registered, so it lasts only for this request; with no
                // delete callback, a replaced file is deleted without notice.
                map = new AudioCacheMap(null);
                // A read error other than a missing file jumps to the outer catch and reports
                // ERROR without writing anything.
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A file not written yet starts empty.
                }
            }
            // setFilePath deletes the item's earlier file when its name differs from this one.
            map.setFilePath(key, intent.getStringExtra("com.evlerel.kuamieugene.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.ItemState.DOWNLOADED);
            // result stays ERROR when writing fails.
            if (AudioCacheSaver.write(this, filename, map))
                result = "SAVED";
        } catch (IOException e) {
            // Reported as ERROR.
        }
        Intent broadcast = new Intent("com.evlerel.kuamieugene.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including the file name, key and path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
