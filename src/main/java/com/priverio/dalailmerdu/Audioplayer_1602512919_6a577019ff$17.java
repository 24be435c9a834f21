/*
 * Fills the player's track info fields once track info arrives and then shows dialog 2, after
 * removing dialog 3 and pausing the progress handlers.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602512919_6a577019ff$17
implements TrackInfoListener
{
	final Audioplayer_1602512919_6a577019ff audioplayer;
	final AudioItem item;

	Audioplayer_1602512919_6a577019ff$17(Audioplayer_1602512919_6a577019ff audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audioplayer.removeDialog(3);
		audioplayer.quitProgressHandlers();

		audioplayer.infoLocation = item.uri;
		// A null trackInfo blanks title, artist and album rather than keeping the previous track's
		// values.
		if (trackInfo != null)
		{
			audioplayer.infoTitle = trackInfo.title;
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
		}
		else
		{
			audioplayer.infoTitle = "";
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
		}
		audioplayer.infoTrackNumber = ""; // tidak pakai tracknumber

		audioplayer.infoAnnotation = item.description;
		// Fields are set and the views refreshed before the dialog opens, so it shows this item.
		audioplayer.updateTrackInfoElements();

		audioplayer.showingTrackInfo = true;
		audioplayer.resumeProgressHandlers();

		audioplayer.showDialog(2);
	}
}
