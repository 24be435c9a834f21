package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name. Filled by the screen callbacks issue.
 */
public class Audioplayer_1602513174_f9183d29dc extends Audio627925 {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackFileName;
    boolean trackInfoReady;

    void onMediaLoaded(AudioItem item, MediaResult result) {
    }

    void updateTrackInfoElements() {
    }
}
