/*
 * Copies track info for one captured AudioItem into the outer player's track fields, then
 * refreshes the track display and shows dialog 2. Title and file name always come from the item
 * itself, not from trackInfo.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602513174_f9183d29dc$17 implements TrackInfoListener {
    final Audioplayer_1602513174_f9183d29dc this$0;
    final AudioItem val$item;

    Audioplayer_1602513174_f9183d29dc$17(Audioplayer_1602513174_f9183d29dc this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Progress handlers are stopped here and resumed only at the end, after trackInfoReady is
        // set, so the whole update happens with them stopped.
        this$0.removeDialog(3);
        this$0.quitProgressHandlers();
        this$0.trackTitle = val$item.title;
        // A null result still completes the update: artist, album and year become empty strings
        // instead of keeping the previous track's values.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackFileName = val$item.uri;
        this$0.updateTrackInfoElements();
        // Set only after every track field above is assigned. resumeProgressHandlers() runs after it.
        this$0.trackInfoReady = true;
        this$0.resumeProgressHandlers();
        this$0.showDialog(2);
    }
}
