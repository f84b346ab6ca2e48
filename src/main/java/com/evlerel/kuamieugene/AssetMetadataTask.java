/*
 * Reads an asset track's tags on a background thread through MetadataTask's readTags, feeding the
 * retriever from the first descriptor passed in, then hands the first four tags to the listener on
 * the main thread.
 */
package com.evlerel.kuamieugene;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... descriptors) {
        return readTags(new Source() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) throws IOException {
                // The retriever needs the descriptor only while the source is set.
                try (AssetFileDescriptor descriptor = descriptors[0]) {
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
        });
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Indexes 0 to 3, so readTags must return at least four entries or this throws
        // ArrayIndexOutOfBoundsException.
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
