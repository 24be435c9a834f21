package com.priverio.dalailmerdu;

import android.os.AsyncTask;

/**
 * Finds out about a track off the main thread and hands the result to its listener. Filled by the
 * track menu issue.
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
}
