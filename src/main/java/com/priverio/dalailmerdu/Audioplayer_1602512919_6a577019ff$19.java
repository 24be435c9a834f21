/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast, using the player
 * as context.
 */
package com.priverio.dalailmerdu;

import android.widget.Toast;

final class Audioplayer_1602512919_6a577019ff$19
implements Runnable
{
	final Audioplayer_1602512919_6a577019ff audioplayer;

	Audioplayer_1602512919_6a577019ff$19(Audioplayer_1602512919_6a577019ff audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
