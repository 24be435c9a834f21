package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name. Filled by the screen callbacks issue.
 */
public class Audioplayer_1602507407_8f9ff1a18c extends Audio627925 {
    String lastTrackKey;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoUrl;
    boolean trackInfoLoaded;

    void onMediaLoaded(AudioItem item, MediaResult result) {
    }

    void updateTrackInfoElements() {
    }
}
