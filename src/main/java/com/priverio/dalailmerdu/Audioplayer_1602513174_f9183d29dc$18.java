/*
 * Fills the outer player's track fields from one captured AudioItem's title and uri, with empty
 * tag fields, then shows dialog 2. Nothing here reads track metadata.
 */
package com.priverio.dalailmerdu;

/**
 * Matches the $17 callback with null track info, except that resumeProgressHandlers() runs before the fields
 * are set.
 */
final class Audioplayer_1602513174_f9183d29dc$18 implements Runnable {
    final Audioplayer_1602513174_f9183d29dc this$0;
    final AudioItem val$item;

    Audioplayer_1602513174_f9183d29dc$18(Audioplayer_1602513174_f9183d29dc this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.quitProgressHandlers();
        // Handlers are resumed right after being quit, so they run while the fields below are
        // being assigned and trackInfoReady still holds its previous value.
        this$0.resumeProgressHandlers();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackFileName = val$item.uri;
        this$0.updateTrackInfoElements();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
