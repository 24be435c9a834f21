package com.priverio.dalailmerdu;

/**
 * How the audio screens play a track.
 */
public enum PlaybackType {
    STREAM
}
