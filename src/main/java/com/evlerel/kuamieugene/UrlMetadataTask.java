/*
 * Reads the tags of the track at the task's first URL. readTags is given a Source that points the
 * retriever at that URL. The first four entries of the result go to the listener.
 */
package com.evlerel.kuamieugene;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
class UrlMetadataTask extends MetadataTask<String, String[]> {
    private final Listener listener;

    UrlMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final String... urls) {
        return readTags(new Source() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                // The variant with headers is the one that takes a web address rather than a path.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The result must hold at least four entries, since indexes 0 to 3 are read.
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
