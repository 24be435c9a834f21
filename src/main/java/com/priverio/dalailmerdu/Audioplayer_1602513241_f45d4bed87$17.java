/*
 * Callback that fills the player's track-info fields from a TrackInfo result and the captured
 * AudioItem when track details arrive, then replaces dialog 3 with dialog 2.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602513241_f45d4bed87$17 implements TrackInfoListener {

    final Audioplayer_1602513241_f45d4bed87 this$0;
    final AudioItem val$item;
    
    Audioplayer_1602513241_f45d4bed87$17(Audioplayer_1602513241_f45d4bed87 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        // Progress handlers stay stopped while the fields change and resume only after
        // updateTrackInfoElements has refreshed the views.
        this$0.quitProgressHandlers();
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            // A null result blanks artist, album and genre, so no values from a previous track
            // remain. The title and description always come from the item.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoElements();
        this$0.showingTrackInfo = true;
        this$0.resumeProgressHandlers();
        this$0.showDialog(2);
    }
}
