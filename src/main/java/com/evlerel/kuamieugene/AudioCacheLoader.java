/*
 * Runs on the IntentService worker thread, one request at a time. A map already registered under
 * the file name is reused, so read keeps its in-memory entries and only fills keys the file adds.
 * A new map is registered only after a full read.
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
 * Reads a cache file from the app's private files into the map registered under its name, or
 * into a new map that it then registers, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.evlerel.kuamieugene.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.evlerel.kuamieugene.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap registered = AudioCacheService.getCache(filename);
        // A map made here has no delete callback, so files it later replaces are deleted without
        // notice.
        AudioCacheMap map = registered != null ? registered : new AudioCacheMap(null);
        String result;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map.read(in);
            // Registering only on success means a missing or unreadable file leaves nothing
            // registered under the name, so a later load starts over with a new map.
            if (registered == null)
                AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action is the fixed prefix plus LOADED, FILE_NOT_FOUND or ERROR, so receivers filter
        // on the whole string.
        Intent broadcast = new Intent("com.evlerel.kuamieugene.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
