package com.priverio.dalailmerdu;

/**
 * What MediaLoader read from a track.
 */
public class MediaResult {
    public TrackInfo trackInfo;
}
