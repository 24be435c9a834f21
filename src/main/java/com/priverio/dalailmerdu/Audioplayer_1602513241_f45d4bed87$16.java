/*
 * Media-load callback bound to one AudioItem that passes a successful result, together with that
 * item, to the player's onMediaLoaded.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602513241_f45d4bed87$16 implements MediaLoader.MediaLoadListener {
    final Audioplayer_1602513241_f45d4bed87 this$0;
    final AudioItem val$item;

    Audioplayer_1602513241_f45d4bed87$16(Audioplayer_1602513241_f45d4bed87 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onMediaLoaded(MediaResult mediaresult)
    {
        this$0.onMediaLoaded(val$item, mediaresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in lastErrorMessage, and other codes are
        // ignored.
        if (i == -3 || i == -1)
            this$0.lastErrorMessage = s;
    }
}
