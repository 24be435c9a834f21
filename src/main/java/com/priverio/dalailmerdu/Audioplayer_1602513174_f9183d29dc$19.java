/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast. The outer
 * player's track fields are not touched.
 */
package com.priverio.dalailmerdu;

import android.widget.Toast;

final class Audioplayer_1602513174_f9183d29dc$19 implements Runnable {
    final Audioplayer_1602513174_f9183d29dc this$0;

    Audioplayer_1602513174_f9183d29dc$19(Audioplayer_1602513174_f9183d29dc this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
