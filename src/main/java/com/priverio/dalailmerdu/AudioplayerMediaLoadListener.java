/*
 * Hands MediaLoader callbacks for one AudioItem to the player. A finished load is forwarded with
 * the item. An error only records the track key, and only for some codes.
 */
package com.priverio.dalailmerdu;

/**
 * Passes the media loading results for an {@link AudioItem} on to the player.
 */
final class AudioplayerMediaLoadListener implements MediaLoader.MediaLoadListener {
	
	final AudioItem audioItem;
	
	final Audioplayer_1602507407_8f9ff1a18c outer;
	
	AudioplayerMediaLoadListener(Audioplayer_1602507407_8f9ff1a18c outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMediaLoaded(MediaResult result) {
		this.outer.onMediaLoaded(this.audioItem, result);
	}

	@Override
	public final void onError(String trackKey, int whichTrackDebug) {
		// Only codes -3 and -1 store the key. Any other code is ignored.
		if (whichTrackDebug == -3 || whichTrackDebug == -1) { 
			this.outer.lastTrackKey = trackKey;
		}
	}
}
