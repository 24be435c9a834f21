package com.priverio.dalailmerdu;

/**
 * Filled by the track menu issue.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResolvedTrack doInBackground(String... params) {
        return null;
    }
}
