package com.evlerel.kuamieugene;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (issue 5).
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, Void> {
    AssetMetadataTask(Listener listener) {
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
