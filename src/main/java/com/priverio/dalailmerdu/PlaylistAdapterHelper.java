package com.priverio.dalailmerdu;

/**
 * A source of per-track state for the playlist rows of an audio screen.
 */
public interface PlaylistAdapterHelper {
}
