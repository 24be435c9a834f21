/*
 * Fills the player's track info fields for one AudioItem from the info that was read, then shows
 * dialog 2 after removing dialog 3. Progress handlers are stopped before the fields change and
 * resumed after.
 */
package com.priverio.dalailmerdu;

/**
 * Shows the track info dialog once the track info of an {@link AudioItem} has been read.
 */
final class AudioplayerTrackInfoListener implements TrackInfoListener {
	private final AudioItem audioItem;
	final Audioplayer_1602507407_8f9ff1a18c outer;
	
	AudioplayerTrackInfoListener(Audioplayer_1602507407_8f9ff1a18c outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		this.outer.removeDialog(3);
		
		this.outer.quitProgressHandlers();
		
		this.outer.trackInfoTitle = this.audioItem.title;
		// A null result still opens the dialog, with artist, album and genre blanked. Title and
		// URL always come from the item.
		if (trackInfo != null) { 
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoGenre = trackInfo.genre;
		} else { 
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoGenre = "";
		}
		// The comment is always cleared, because TrackInfo supplies none here.
		this.outer.trackInfoComment = "";
		this.outer.trackInfoUrl = this.audioItem.uri;
		
		this.outer.updateTrackInfoElements();
		
		// The loaded flag is raised only after the elements have been updated.
		this.outer.trackInfoLoaded = true;
		
		this.outer.resumeProgressHandlers();
		
		this.outer.showDialog(2);
	}
}
