/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.priverio.dalailmerdu;

import android.widget.Toast;

// Anonymous inner class
final class AudioplayerActivity$19 implements Runnable {

	final AudioplayerActivity this$0;

	AudioplayerActivity$19(AudioplayerActivity audioplayer) {
		this.this$0 = audioplayer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
