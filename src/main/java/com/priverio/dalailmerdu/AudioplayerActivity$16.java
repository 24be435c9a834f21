/*
 * Carries a media load for one audio item back to the activity: a result is passed with that item
 * to its onMediaLoaded, and errors with other codes do nothing.
 */
package com.priverio.dalailmerdu;

// Anonymous inner class
final class AudioplayerActivity$16 implements MediaLoader.MediaLoadListener {

	final AudioplayerActivity this$0;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity audioplayer,
			AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void onMediaLoaded(MediaResult mediaresult) {
		this$0.onMediaLoaded(item, mediaresult);
	}

	@Override
	public final void onError(String header, int errorCode) {
		// Only these error codes keep their message.
		if (errorCode == -3 || errorCode == -1) {
			this$0.errorHeader = header;
		}
	}
}
