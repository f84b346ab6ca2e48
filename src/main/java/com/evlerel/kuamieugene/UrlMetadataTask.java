package com.evlerel.kuamieugene;

// SKELETON: to be written (issue 5).
class UrlMetadataTask extends MetadataTask<String, Void> {
    UrlMetadataTask(Listener listener) {
    }

    @Override
    protected Void doInBackground(String... urls) {
        return null;
    }
}
