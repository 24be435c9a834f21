/*
 * Fills the activity's track fields for one item without any metadata: the uri and title come from
 * the item, the other fields become empty, then the views are refreshed and dialog 2 is shown.
 */
package com.priverio.dalailmerdu;

// Anonymous inner class
final class AudioplayerActivity$18 implements Runnable {

	final AudioplayerActivity this$0;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity audioplayer,
			AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.quitProgressHandlers();
		this$0.resumeProgressHandlers();
		this$0.trackUrl = item.uri;
		this$0.trackTitle = "";
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackComment = "";
		this$0.trackName = item.title;
		this$0.updateTrackInfoElements();
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
