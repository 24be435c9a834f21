/*
 * Maps the stored playback type string to a PlaybackType, using STREAM when the key is unset.
 */
package com.priverio.dalailmerdu;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the playback settings of the audio screens.
 */
public final class PodcastPreferences {
    static final String PLAYBACK_TYPE = "playback_type";

    private PodcastPreferences() {
    }

    public static PlaybackType getPlaybackType(Context context) {
        // A stored name that matches no PlaybackType constant makes valueOf throw
        // IllegalArgumentException.
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_TYPE, PlaybackType.STREAM.name()));
    }
}
