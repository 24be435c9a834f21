package com.priverio.dalailmerdu;

import android.text.TextUtils;

/**
 * An audio screen of its own name: Audio627925's playlist and controls, whose track info runs
 * through its own callbacks (AudioplayerActivity$16 and the others).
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

    @Override
    MediaLoader.MediaLoadListener newMediaLoadListener(AudioItem item) {
        return new AudioplayerActivity$16(this, item);
    }

    void onMediaLoaded(AudioItem item, MediaResult result) {
        postTrackInfo(result, new AudioplayerActivity$17(this, item), new AudioplayerActivity$18(this, item), new AudioplayerActivity$19(this));
    }

    /**
     * The item's name, then the title tag after a blank line, as a stream's song follows its name.
     * The url has no place in dialog 2. Dialog 2 fills its sections only while showingTrackInfo
     * is set: it is set here, as the callbacks set trackInfoShown.
     */
    void updateTrackInfoElements() {
        String  CR = System.getProperty("line.separator");
        setTrackInfo(TextUtils.isEmpty(trackTitle) ? trackName : trackName + CR + CR + trackTitle,
                trackArtist, trackAlbum, "", trackComment);
        showingTrackInfo = true;
    }
}
