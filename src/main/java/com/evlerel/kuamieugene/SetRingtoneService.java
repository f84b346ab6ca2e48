package com.evlerel.kuamieugene;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 6).
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
