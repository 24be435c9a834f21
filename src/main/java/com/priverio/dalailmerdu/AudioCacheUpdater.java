package com.priverio.dalailmerdu;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished while another cache file was current. SET_DOWNLOADED marks KEY
 * downloaded and in use in the cache of AUDIO_CACHE_FILENAME (the map registered under that name,
 * or else the one in that file) and saves it, then reports SAVED, CANCELLED (the downloaded file
 * at PATH is gone) or ERROR by local broadcast carrying the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.priverio.dalailmerdu.extra.KEY");
        String path = intent.getStringExtra("com.priverio.dalailmerdu.extra.PATH");
        String result = "ERROR";

        if ("com.priverio.dalailmerdu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && (filename != null) && (key != null) && (path != null)) {
            if (!new File(path).exists()) {
                result = "CANCELLED";
            } else {
                try {
                    AudioCacheMap cache = AudioCacheService.lookupCache(filename);
                    if (cache == null) {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                        try {
                            cache.load(this, filename, new CancelFlag());
                        } catch (FileNotFoundException e) {
                            // A cache never saved yet starts empty.
                        }
                    }
                    cache.setInUse(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    cache.save(this, filename);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        report(intent, result);
    }
}
