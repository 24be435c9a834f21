package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Intent;

/**
 * Filled by a later issue.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
