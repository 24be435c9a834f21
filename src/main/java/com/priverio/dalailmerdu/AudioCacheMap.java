package com.priverio.dalailmerdu;

import android.content.Context;

import java.io.IOException;

/**
 * The download cache: an entry per source uri. Filled by the download cache issue.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusCallback statusCallback;
    public FileDeleteCallback fileDeleteCallback;

    public AudioCacheMap(int capacity, FileDeleteCallback fileDeleteCallback) {
        this.fileDeleteCallback = fileDeleteCallback;
    }

    public void load(Context context, String fileName, CancelableTask task) throws IOException {
        throw new java.io.FileNotFoundException(fileName);
    }

    public void merge(AudioCacheMap other) {
    }

    public boolean hasCacheEntry(String key) {
        return false;
    }

    public String getFilePath(String key) {
        return "";
    }

    public CacheItem.Status getStatus(String key) {
        return CacheItem.Status.READY;
    }

    public void setStatus(String key, CacheItem.Status status) {
    }

    public String getDirectory() {
        return "";
    }

    public String getSubFolder(String key) {
        return "";
    }

    public void setSubFolder(String key, String subFolder) {
    }

    public void setInUse(String key, boolean inUse) {
    }

    public CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    public boolean isInProgress(String key) {
        return false;
    }

    public void setSize(String key, int size) {
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
    }

    public void setPosition(String key, int position) {
    }

    public String getDisplayName(String key) {
        return "";
    }
}
