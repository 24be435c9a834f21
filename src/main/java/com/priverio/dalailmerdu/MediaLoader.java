package com.priverio.dalailmerdu;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Loads the tags of a track for the audio screens, off the main thread, with a
 * MediaMetadataRetriever: an asset in the playlist's asset folder, a file uri or a web uri. On the
 * main thread it reports to its listener the result, whose trackInfo is null when the track has no
 * tags; or, when the track cannot be loaded, onError with a text and a code, then
 * onMediaLoaded(null). The codes:
 * <ul>
 * <li>-1: the asset or file is not there;</li>
 * <li>-2: nothing to read: no uri, a live stream, or a uri that is neither asset, file nor web;</li>
 * <li>-3: the retriever cannot read the track.</li>
 * </ul>
 */
public class MediaLoader extends AsyncTask<AudioItem, Void, MediaResult> {

    public interface MediaLoadListener {
        void onMediaLoaded(MediaResult result);

        void onError(String message, int errorCode);
    }

    private final AssetManager assets;
    private final String assetFolder;
    private final MediaLoadListener listener;
    private String errorText;
    private int errorCode;

    public MediaLoader(Context context, String assetFolder, MediaLoadListener listener) {
        this.assets = context.getAssets();
        this.assetFolder = assetFolder;
        this.listener = listener;
    }

    @Override
    protected MediaResult doInBackground(AudioItem... items) {
        AudioItem item = items[0];
        String uri = item.uri;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AssetFileDescriptor descriptor = null;
        try {
            if (item.trackType.isLiveStream() || TextUtils.isEmpty(uri)) {
                return fail("No track to read: " + uri, -2);
            } else if (item.isAsset()) {
                String path = TextUtils.isEmpty(assetFolder) ? uri : assetFolder + "/" + uri;
                descriptor = assets.openFd(path);
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } else if (item.hasWebUri()) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                File file = new File(Uri.parse(uri).getPath());
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                retriever.setDataSource(file.getPath());
            } else {
                return fail("No track to read: " + uri, -2);
            }
            MediaResult result = new MediaResult();
            result.trackInfo = readTags(retriever);
            return result;
        } catch (FileNotFoundException e) {
            return fail(e.toString(), -1);
        } catch (IOException | RuntimeException e) {
            return fail(e.toString(), -3);
        } finally {
            close(retriever, descriptor);
        }
    }

    private MediaResult fail(String text, int code) {
        this.errorText = text;
        this.errorCode = code;
        return null;
    }

    /**
     * Null when the track has none of the tags.
     */
    private static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if ((info.title == null) && (info.artist == null) && (info.album == null) && (info.year == null) && (info.genre == null)) {
            return null;
        }
        return info;
    }

    private static void close(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        try {
            retriever.release();
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(MediaResult result) {
        if (result == null) {
            listener.onError(errorText, errorCode);
        }
        listener.onMediaLoaded(result);
    }
}
