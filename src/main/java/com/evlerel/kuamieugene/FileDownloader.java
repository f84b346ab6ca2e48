package com.evlerel.kuamieugene;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 7).
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
