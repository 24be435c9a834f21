/*
 * Media-load listener tied to one player and one item: a loaded result goes to the player's
 * onMediaLoaded together with that item. An error copies its message into the player's
 * statusMessage only for codes -3 and -1; any other code leaves statusMessage as it was.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602507350_98dfc97fd4$16 implements MediaLoader.MediaLoadListener
{

    final Audioplayer_1602507350_98dfc97fd4 player;
    final AudioItem item;
    
    Audioplayer_1602507350_98dfc97fd4$16(Audioplayer_1602507350_98dfc97fd4 audioplayer_1602507350_98dfc97fd4, AudioItem audioitem)
    {
        super();
        player = audioplayer_1602507350_98dfc97fd4;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            player.statusMessage = s;
        }
    }

    @Override
    public final void onMediaLoaded(MediaResult mediaresult)
    {
        player.onMediaLoaded(item, mediaresult);
    }

}
