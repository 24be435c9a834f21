/*
 * Passes media-load results for one captured AudioItem to the outer player. Errors are only
 * recorded, never forwarded.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602513174_f9183d29dc$16 implements MediaLoader.MediaLoadListener {
    final Audioplayer_1602513174_f9183d29dc this$0;
    final AudioItem val$item;

    Audioplayer_1602513174_f9183d29dc$16(Audioplayer_1602513174_f9183d29dc this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(String errMsg, int statusCode) {
        // Only status codes -3 and -1 store the message in errorMessage. Any other code leaves it
        // unchanged, so an earlier message stays in place.
        if (statusCode == -3 || statusCode == -1) {
            this$0.errorMessage = errMsg;
        }
    }

    @Override
    public final void onMediaLoaded(MediaResult result) {
        this$0.onMediaLoaded(val$item, result);
    }
}
