package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name: Audio627925's playlist and controls, whose track info runs
 * through its own callbacks (Audioplayer_1602513174_f9183d29dc$16 and the others).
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

    @Override
    MediaLoader.MediaLoadListener newMediaLoadListener(AudioItem item) {
        return new Audioplayer_1602513174_f9183d29dc$16(this, item);
    }

    void onMediaLoaded(AudioItem item, MediaResult result) {
        postTrackInfo(result, new Audioplayer_1602513174_f9183d29dc$17(this, item), new Audioplayer_1602513174_f9183d29dc$18(this, item), new Audioplayer_1602513174_f9183d29dc$19(this));
    }

    /**
     * The file name has no place in dialog 2. Dialog 2 fills its sections only while
     * showingTrackInfo is set: it is set here, as the callbacks set trackInfoReady.
     */
    void updateTrackInfoElements() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment);
        showingTrackInfo = true;
    }
}
