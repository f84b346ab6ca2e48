package com.evlerel.kuamieugene;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 7).
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
