package com.priverio.dalailmerdu;

/**
 * Takes the tags read from a track, or null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
