package com.evlerel.kuamieugene;

import android.os.AsyncTask;

// SKELETON: to be written (issue 5).
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    interface Listener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }
}
