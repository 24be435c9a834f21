/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string, using
 * the player as the context.
 */
package com.priverio.dalailmerdu;

import android.widget.Toast;

final class Audioplayer_1602507350_98dfc97fd4$19
    implements Runnable
{

    final Audioplayer_1602507350_98dfc97fd4 player;

    Audioplayer_1602507350_98dfc97fd4$19(Audioplayer_1602507350_98dfc97fd4 audioplayer_1602507350_98dfc97fd4)
    {
        super();
        player = audioplayer_1602507350_98dfc97fd4;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
