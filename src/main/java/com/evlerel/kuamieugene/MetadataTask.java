package com.evlerel.kuamieugene;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info fetch. The screen keeps any of them in one field so it can cancel it; a cancelled
 * task tells its listener nothing.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    interface Listener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of the retriever's source.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
