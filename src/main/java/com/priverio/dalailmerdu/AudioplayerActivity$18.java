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
		AudioplayerActivity.access$4500(this$0);
		AudioplayerActivity.access$4700(this$0);
		// Track info is unavailable here, so only the URL and name are kept and the other fields
		// are cleared.
		this$0.trackUrl = item.url;
		this$0.trackTitle = "";
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackComment = "";
		this$0.trackName = item.name;
		AudioplayerActivity.access$4300(this$0);
		this$0.trackInfoShown = true;
		// Dialog 2 is shown only after every track field has been reset.
		this$0.showDialog(2);
	}
}
