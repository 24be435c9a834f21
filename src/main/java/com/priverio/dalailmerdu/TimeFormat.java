package com.priverio.dalailmerdu;

import java.util.Locale;

/**
 * Formats a playback time for the controls.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative time reads as 0:00.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
