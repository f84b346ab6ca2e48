/*
 * Base of the app's track-info tasks: subclasses run as AsyncTasks and report through Listener,
 * while readTags does the blocking read with a MediaMetadataRetriever that a Source points at its
 * data.
 */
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

    interface Source {
        void setTo(MediaMetadataRetriever retriever) throws IOException;
    }

    /**
     * Title, artist, album and year of the source that source sets on a retriever; four nulls
     * when it can't be read, so the info dialog shows the item's own data.
     */
    static String[] readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setTo(retriever);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A four-slot array of nulls keeps the shape of a success, so callers index it without
            // checks.
            return new String[4];
        } finally {
            try {
                // Release runs on every path, also after a failed source, so the native retriever
                // is always freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
