package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name. Filled by the screen callbacks issue.
 */
public class Audioplayer_1602507350_98dfc97fd4 extends Audio627925 {
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean infoRequested;

    void onMediaLoaded(AudioItem item, MediaResult result) {
    }

    void updateTrackInfoElements() {
    }
}
