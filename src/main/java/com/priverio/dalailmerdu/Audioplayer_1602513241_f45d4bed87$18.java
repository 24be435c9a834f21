/*
 * Runnable that shows the track-info dialog without any lookup: the title and description come
 * from the captured AudioItem, and artist, album, genre and comment are blanked.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602513241_f45d4bed87$18 implements Runnable {
    final Audioplayer_1602513241_f45d4bed87 this$0;
    final AudioItem val$item;

    Audioplayer_1602513241_f45d4bed87$18(Audioplayer_1602513241_f45d4bed87 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.quitProgressHandlers();
        // Unlike the TrackInfoListener path, this restarts the progress handlers before the fields
        // are updated.
        this$0.resumeProgressHandlers();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoElements();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
