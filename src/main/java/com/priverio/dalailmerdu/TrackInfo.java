package com.priverio.dalailmerdu;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
