package com.priverio.dalailmerdu;

/**
 * Told of each status change of a cache entry.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.Status status);
}
