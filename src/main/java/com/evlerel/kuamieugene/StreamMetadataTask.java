package com.evlerel.kuamieugene;

// SKELETON: to be written (issue 5).
class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {
    interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    StreamMetadataTask(Listener listener) {
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        return null;
    }
}
