package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Intent;

/**
 * Filled by a later issue.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
