/*
 * Only a Listener contract: parsed metadata arrives in onMetadata, failures in onError.
 */
package com.evlerel.kuamieugene;

final class StreamMetadataReader {
    interface Listener {
        void onMetadata(StreamMetadata streamMetadata);

        void onError(String url, int code);
    }
}
