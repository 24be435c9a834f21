package com.priverio.dalailmerdu;

/**
 * The download cache's entry for one source uri.
 */
public class CacheItem {

    /**
     * READY: no download and nothing playing. The last four are the playback state of a track
     * that the screens show on its row.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.READY;
    /** The file is kept in the cache folder for this track. */
    public boolean inUse;
    public String fileName = "";
    /** The folder inside the cache directory that holds the file; "" for the directory itself. */
    public String subFolder = "";
    public int size;
    /** Where playback of the track starts next, in milliseconds. */
    public int position;

    /**
     * The shared entry that stands for no entry.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
