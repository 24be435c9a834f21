/*
 * Runnable that fills the player's track info from the item alone: title and URL from the item,
 * with artist, album, year and comment all empty. It then removes dialog 3, refreshes the
 * elements, sets infoRequested and shows dialog 2.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602507350_98dfc97fd4$18
    implements Runnable
{

    final Audioplayer_1602507350_98dfc97fd4 player;
    final AudioItem item;

    Audioplayer_1602507350_98dfc97fd4$18(Audioplayer_1602507350_98dfc97fd4 audioplayer_1602507350_98dfc97fd4, AudioItem audioitem)
    {
        super();
        player = audioplayer_1602507350_98dfc97fd4;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.quitProgressHandlers();
        // The progress handlers are restarted at once, before the fields change, whereas the
        // listener version restarts them only after the update.
        player.resumeProgressHandlers();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoUrl = item.uri;
        player.updateTrackInfoElements();
        player.infoRequested = true;
        player.showDialog(2);
    }
}
