package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name. Filled by the screen callbacks issue.
 */
public class AudioplayerActivity extends Audio627925 {
    String errorHeader;
    String trackUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackName;
    boolean trackInfoShown;

    void onMediaLoaded(AudioItem item, MediaResult result) {
    }

    void updateTrackInfoElements() {
    }
}
