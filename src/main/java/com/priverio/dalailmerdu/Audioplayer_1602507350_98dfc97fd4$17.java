/*
 * Track-info listener tied to one player and one item. When info arrives it removes dialog 3,
 * stops the progress handlers, fills the player's info fields, refreshes the track-info elements,
 * sets infoRequested, restarts the handlers and shows dialog 2.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602507350_98dfc97fd4$17
    implements TrackInfoListener
{

    final Audioplayer_1602507350_98dfc97fd4 player;
    final AudioItem item;

    Audioplayer_1602507350_98dfc97fd4$17(Audioplayer_1602507350_98dfc97fd4 audioplayer_1602507350_98dfc97fd4, AudioItem audioitem)
    {
        super();
        player = audioplayer_1602507350_98dfc97fd4;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.quitProgressHandlers();
        player.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        // Title and URL always come from the item, and the comment is always cleared.
        if(trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoYear = trackinfo.year;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoUrl = item.uri;
        player.updateTrackInfoElements();
        player.infoRequested = true;
        player.resumeProgressHandlers();
        player.showDialog(2);
    }
}
