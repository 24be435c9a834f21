/*
 * Shows dialog 2 for an item without track details: only location and description are filled,
 * title, artist and album are blanked, and views refreshed first.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602512919_6a577019ff$18
implements Runnable
{
	final Audioplayer_1602512919_6a577019ff audioplayer;
	final AudioItem item;

	Audioplayer_1602512919_6a577019ff$18(Audioplayer_1602512919_6a577019ff audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.quitProgressHandlers();
		// Handlers are resumed right after being quit, before the fields change.
		audioplayer.resumeProgressHandlers();

		audioplayer.infoLocation = item.uri;
		audioplayer.infoTitle = "";
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoTrackNumber = "";
		audioplayer.infoAnnotation = item.description;
		audioplayer.updateTrackInfoElements();

		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
