/*
 * Applies fetched track details for one item to the activity: it removes dialog 3, calls
 * quitProgressHandlers, sets the track fields, refreshes the views, calls resumeProgressHandlers
 * and then shows dialog 2.
 */
package com.priverio.dalailmerdu;

// Anonymous inner class
final class AudioplayerActivity$17 implements TrackInfoListener {

	final AudioplayerActivity this$0;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity audioplayer,
			AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.quitProgressHandlers();
		this$0.trackUrl = item.uri;
		// A null result still updates the views and shows the dialog, with title, artist and album
		// empty.
		if (trackinfo != null) {
			this$0.trackTitle = trackinfo.title;
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
		} else {
			this$0.trackTitle = "";
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
		}
		this$0.trackComment = "";
		this$0.trackName = item.title;
		this$0.updateTrackInfoElements();
		this$0.trackInfoShown = true;
		this$0.resumeProgressHandlers();
		this$0.showDialog(2);
	}
}
