package com.priverio.dalailmerdu;

/**
 * What MediaLoader read from a track: its tags, or null when it has none.
 */
public class MediaResult {
    public TrackInfo trackInfo;
}
