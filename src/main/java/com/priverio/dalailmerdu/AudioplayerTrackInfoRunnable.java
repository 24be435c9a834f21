/*
 * Does the same dialog swap as the track info listener for one AudioItem, but with no info read.
 * Only the title and URL are filled, the other fields are blanked, and dialog 2 replaces dialog 3.
 */
package com.priverio.dalailmerdu;

/**
 * Shows the track info dialog for an {@link AudioItem} without any read track info.
 */
final class AudioplayerTrackInfoRunnable implements Runnable {
			
	private final AudioItem audioItem;
	final Audioplayer_1602507407_8f9ff1a18c outer;
	
	AudioplayerTrackInfoRunnable(Audioplayer_1602507407_8f9ff1a18c outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {

		this.outer.removeDialog(3);
				
		this.outer.quitProgressHandlers();
		
		// Unlike the listener, this resumes the handlers right away, before the fields are
		// rewritten.
		this.outer.resumeProgressHandlers();
		
		this.outer.trackInfoTitle = this.audioItem.title;
		
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoGenre = "";
		this.outer.trackInfoComment = "";
		this.outer.trackInfoUrl = this.audioItem.uri;

		this.outer.updateTrackInfoElements();
		
		this.outer.trackInfoLoaded = true;
		
		this.outer.showDialog(2);
	}
}
