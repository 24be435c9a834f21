/*
 * Reads the tags of a track packed in the app's assets. doInBackground hands the first descriptor
 * to readTags, and setSource points the MediaMetadataRetriever at that asset's region of the file.
 */
package com.priverio.dalailmerdu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's own tags from its file descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResolvedTrack doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and it is read before it is closed below.
        ResolvedTrack track = readTags(params[0]);
        try {
            params[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return track;
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        // An asset's descriptor can cover a whole packed file, so the offset and length limit
        // reading to this asset.
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }
}
