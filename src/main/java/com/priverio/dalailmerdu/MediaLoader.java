package com.priverio.dalailmerdu;

/**
 * Loads the tags of a track for the audio screens. Filled by the screen callbacks issue.
 */
public class MediaLoader {

    public interface MediaLoadListener {
        void onMediaLoaded(MediaResult result);

        void onError(String message, int errorCode);
    }
}
