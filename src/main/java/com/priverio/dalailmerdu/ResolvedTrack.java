package com.priverio.dalailmerdu;

/**
 * What a track info task found out about a track. Filled by the track menu issue.
 */
public class ResolvedTrack {
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static ResolvedTrack empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
