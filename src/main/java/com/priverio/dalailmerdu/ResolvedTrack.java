package com.priverio.dalailmerdu;

/**
 * What a track info task found out about a track: a live stream's status (its song title,
 * listeners and bitrate), or a file's own tags (its title, artist, album and year).
 */
public class ResolvedTrack {
    private static final ResolvedTrack EMPTY = new ResolvedTrack("", false);

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";
    private final String songTitle;
    private final boolean stream;

    ResolvedTrack(String songTitle, boolean stream) {
        this.songTitle = songTitle;
        this.stream = stream;
    }

    /**
     * The shared result that stands for nothing found.
     */
    public static ResolvedTrack empty() {
        return EMPTY;
    }

    /**
     * The song a stream plays, or a file's title tag; never null.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * True for a stream's status, whose status, listeners and bitrate mean something.
     */
    public boolean isStream() {
        return stream;
    }
}
