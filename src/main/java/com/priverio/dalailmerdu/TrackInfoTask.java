package com.priverio.dalailmerdu;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Finds out about a track off the main thread and hands the result to its listener, unless the
 * task was cancelled. A null result means nothing could be found out.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ResolvedTrack> {

    public interface Listener {
        void onResult(ResolvedTrack track);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ResolvedTrack track) {
        listener.onResult(track);
    }

    /**
     * Hands the retriever the track whose tags readTags reads.
     */
    protected void setSource(MediaMetadataRetriever retriever, Params track) {
        throw new UnsupportedOperationException();
    }

    /**
     * The track's own tags (title, artist, album and year), or null when the retriever cannot read
     * the track.
     */
    protected ResolvedTrack readTags(Params track) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, track);
            ResolvedTrack tags = new ResolvedTrack(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), false);
            tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }
}
