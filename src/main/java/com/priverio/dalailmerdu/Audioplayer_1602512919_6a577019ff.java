package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name: Audio627925's playlist and controls, whose track info runs
 * through its own callbacks (Audioplayer_1602512919_6a577019ff$16 and the others).
 */
public class Audioplayer_1602512919_6a577019ff extends Audio627925 {
    String errorMessage;
    String infoLocation;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoTrackNumber;
    String infoAnnotation;

    @Override
    MediaLoader.MediaLoadListener newMediaLoadListener(AudioItem item) {
        return new Audioplayer_1602512919_6a577019ff$16(this, item);
    }

    void onMediaLoaded(AudioItem item, MediaResult result) {
        postTrackInfo(result, new Audioplayer_1602512919_6a577019ff$17(this, item), new Audioplayer_1602512919_6a577019ff$18(this, item), new Audioplayer_1602512919_6a577019ff$19(this));
    }

    /**
     * The title is the track's title tag, and the annotation the item's description; the location
     * and track number have no place in dialog 2.
     */
    void updateTrackInfoElements() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, "", infoAnnotation);
    }
}
