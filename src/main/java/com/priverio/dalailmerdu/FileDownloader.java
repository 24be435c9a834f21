package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Intent;

/**
 * Filled by a later issue.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
