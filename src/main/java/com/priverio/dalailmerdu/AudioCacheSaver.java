package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.registerCache) to that file in
 * the app's files folder, and reports SAVED, CANCELLED (no map is registered under the name any
 * more) or ERROR by local broadcast carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * Started with startForegroundService, so it shows the download cache's notification while it
     * runs. The cache service has made the notification channel.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.lookupCache(filename);
        String result = "ERROR";

        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ((filename != null) && (filename.length() > 0)) {
            result = "CANCELLED";
        }
        report(intent, result);
    }

    /**
     * Broadcasts the result under this service's own prefix, with the request's extras.
     */
    final void report(Intent request, String result) {
        Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
