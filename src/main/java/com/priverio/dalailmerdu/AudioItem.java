package com.priverio.dalailmerdu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a path inside the playlist's asset folder (no scheme), a
 * file uri or a web uri; it is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played: a file that ends, a live stream that never does, or a playlist file
     * that the expander replaces by the tracks it names.
     */
    public enum TrackType {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a name from a track types array ("file", "live_stream", "playlist"); anything
         * else is a file.
         */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String composer;
    public String artist;
    public String album;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasWebUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A track without a scheme lives in the playlist's asset folder.
     */
    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !uri.contains(":");
    }

    /**
     * Only a web file can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return hasWebUri() && !trackType.isLiveStream();
    }

    public boolean isSameTrack(AudioItem other) {
        return (other != null) && TextUtils.equals(uri, other.uri);
    }

    /**
     * True when both are null or every field is equal.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        return a.isSameTrack(b) && TextUtils.equals(a.title, b.title) &&
                TextUtils.equals(a.description, b.description) && TextUtils.equals(a.composer, b.composer) &&
                TextUtils.equals(a.artist, b.artist) && TextUtils.equals(a.album, b.album) &&
                (a.trackType == b.trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(composer);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.composer = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
