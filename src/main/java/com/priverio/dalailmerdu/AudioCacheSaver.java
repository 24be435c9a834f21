package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Intent;

/**
 * Filled by a later issue.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
