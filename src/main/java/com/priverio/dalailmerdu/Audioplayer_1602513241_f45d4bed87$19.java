/*
 * Runnable on the player activity that dismisses dialog 3 and shows the unable_to_get_track_info
 * string as a toast.
 */
package com.priverio.dalailmerdu;

import android.widget.Toast;

final class Audioplayer_1602513241_f45d4bed87$19 implements Runnable {

    final Audioplayer_1602513241_f45d4bed87 this$0;
    Audioplayer_1602513241_f45d4bed87$19(Audioplayer_1602513241_f45d4bed87 audioplayer)
    {
        this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
