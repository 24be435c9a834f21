package com.priverio.dalailmerdu;

/**
 * An audio screen of its own name: Audio627925's playlist and controls, whose track info runs
 * through its own callbacks (AudioplayerMediaLoadListener and the others).
 */
public class Audioplayer_1602507407_8f9ff1a18c extends Audio627925 {
    String lastTrackKey;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoUrl;
    boolean trackInfoLoaded;

    @Override
    MediaLoader.MediaLoadListener newMediaLoadListener(AudioItem item) {
        return new AudioplayerMediaLoadListener(this, item);
    }

    void onMediaLoaded(AudioItem item, MediaResult result) {
        postTrackInfo(result, new AudioplayerTrackInfoListener(this, item), new AudioplayerTrackInfoRunnable(this, item), new AudioplayerUnableToastRunnable(this));
    }

    /**
     * The callbacks set dialog 2's title, artist and album themselves; genre and url have no place
     * in it. Dialog 2 fills its sections only while showingTrackInfo is set: it is set here, as
     * the callbacks set trackInfoLoaded.
     */
    void updateTrackInfoElements() {
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, "", trackInfoComment);
        showingTrackInfo = true;
    }
}
