package com.priverio.dalailmerdu;

/**
 * Filled by the track menu issue.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResolvedTrack doInBackground(String... params) {
        return null;
    }
}
