package com.priverio.dalailmerdu;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the own tags of a track that is not an asset: a web uri, a file uri or a path.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResolvedTrack doInBackground(String... params) {
        return readTags(params[0]);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
