package com.priverio.dalailmerdu;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be read.
 */
final class AudioplayerUnableToastRunnable implements Runnable {
		
	final Audioplayer_1602507407_8f9ff1a18c outer;
	
	AudioplayerUnableToastRunnable(Audioplayer_1602507407_8f9ff1a18c outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first so it does not stay open behind the toast.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
