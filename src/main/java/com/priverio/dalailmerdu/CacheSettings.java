package com.priverio.dalailmerdu;

import android.os.Environment;

/**
 * The settings of the download cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether queued downloads are handed to the downloader again when a screen syncs its rows.
     */
    public static boolean shouldCancelQueued() {
        return false;
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
