package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name: Audio627925's playlist and controls, whose track info runs
 * through its own callbacks (Audioplayer_1602507350_98dfc97fd4$16 and the others).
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

    @Override
    MediaLoader.MediaLoadListener newMediaLoadListener(AudioItem item) {
        return new Audioplayer_1602507350_98dfc97fd4$16(this, item);
    }

    void onMediaLoaded(AudioItem item, MediaResult result) {
        postTrackInfo(result, new Audioplayer_1602507350_98dfc97fd4$17(this, item), new Audioplayer_1602507350_98dfc97fd4$18(this, item), new Audioplayer_1602507350_98dfc97fd4$19(this));
    }

    /**
     * The url has no place in dialog 2. Dialog 2 fills its sections only while showingTrackInfo
     * is set: it is set here, as the callbacks set infoRequested.
     */
    void updateTrackInfoElements() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment);
        showingTrackInfo = true;
    }
}
