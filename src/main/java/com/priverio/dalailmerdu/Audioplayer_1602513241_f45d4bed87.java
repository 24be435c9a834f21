package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name: Audio627925's playlist and controls, whose track info runs
 * through its own callbacks (Audioplayer_1602513241_f45d4bed87$16 and the others).
 */
public class Audioplayer_1602513241_f45d4bed87 extends Audio627925 {
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;

    @Override
    MediaLoader.MediaLoadListener newMediaLoadListener(AudioItem item) {
        return new Audioplayer_1602513241_f45d4bed87$16(this, item);
    }

    void onMediaLoaded(AudioItem item, MediaResult result) {
        postTrackInfo(result, new Audioplayer_1602513241_f45d4bed87$17(this, item), new Audioplayer_1602513241_f45d4bed87$18(this, item), new Audioplayer_1602513241_f45d4bed87$19(this));
    }

    /**
     * The genre has no place in dialog 2, and the comment gives way to the item's description.
     */
    void updateTrackInfoElements() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, "", trackDescription);
    }
}
