package com.evlerel.kuamieugene;

import android.os.AsyncTask;

// SKELETON: to be written (issue 7).
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onResult(boolean success);
    }

    FileDeleteTask(DeleteResultListener listener) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return Boolean.FALSE;
    }
}
