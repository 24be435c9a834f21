package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name. Filled by the screen callbacks issue.
 */
public class Audioplayer_1602512919_6a577019ff extends Audio627925 {
    String errorMessage;
    String infoLocation;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoTrackNumber;
    String infoAnnotation;

    void onMediaLoaded(AudioItem item, MediaResult result) {
    }

    void updateTrackInfoElements() {
    }
}
