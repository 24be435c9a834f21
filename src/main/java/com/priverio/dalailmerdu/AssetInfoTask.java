package com.priverio.dalailmerdu;

/**
 * Filled by the track menu issue.
 */
public class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResolvedTrack doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
