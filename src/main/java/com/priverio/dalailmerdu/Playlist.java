package com.priverio.dalailmerdu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode. The id names
 * the screen the list belongs to: two playlists with the same id are the same list, even when one
 * is a reloaded or re-expanded copy of the other.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlayMode { AUTOMATIC }

    /**
     * MANUAL is a user's prev or next, which always moves; AUTOMATIC is the end of a track, which
     * follows the repeat mode.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static Random random;

    public String id;
    public String title;
    public String description;
    public String location;
    public String creator;
    public String info;
    public String assetFolder;
    public PlayMode playMode = PlayMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** Item indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    private final List<Integer> order = new ArrayList<>();
    /** False until shuffle() draws the order; a list that is set to SHUFFLE draws it on its first move. */
    private boolean shuffled;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Makes sure the shared random source used for shuffling exists.
     */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when an entry of the track arrays is a playlist file, which only an expansion can
     * turn into tracks.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < files.length; i++) {
            String type = (i < types.length) ? types[i] : null;
            if ((AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) || isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        return (file != null) && file.toLowerCase().endsWith(".m3u");
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The key of a track in the download cache.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameList(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * True when both lists play the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.getCount() != getCount())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(playOrder(i)).isSameTrack(other.items.get(other.playOrder(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order; the current track comes first, so the others follow it at random.
     */
    public void shuffle() {
        prepare();
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffled = true;
    }

    private void drawOrder() {
        if ((shuffleMode == ShuffleMode.SHUFFLE) && !shuffled) {
            shuffle();
        }
    }

    private int playOrder(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

    private int positionOf(int index) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order. At a track's end (AUTOMATIC) repeat ONE_TRACK stays
     * on it, and past the last track only ALL_TRACKS starts over; a manual move always wraps.
     * @return false when there is no next track to play
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        drawOrder();
        if (currentIndex == -1) {
            currentIndex = playOrder(0);
            return true;
        }
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        drawOrder();
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex);
        position = (position == 0) ? items.size() - 1 : position - 1;
        currentIndex = playOrder(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays of a screen. Entries that are playlist files are
     * expanded into the tracks they name by build(), which reads them; it runs on a worker thread
     * when a list holds such entries.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The application context, kept to read playlist files from the assets. */
        private static Context appContext;

        private final String id;
        private final String title;
        private final List<String[]> entries = new ArrayList<>();
        private volatile State state = State.PENDING;

        public String assetFolder;
        public PlayMode playMode = PlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String senderTag;
        public String description;
        public String location;
        public String creator;
        public String info;

        /**
         * A playlist of the given screen, titled by its title.
         */
        public PlaylistExpander(Context context) {
            // The six other audio screens share the launcher screen's playlist file, and so its id.
            this((context instanceof Audio627925) ? Audio627925.class.getName() : context.getClass().getName(),
                    (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : "");
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(types, i) });
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            return ((values != null) && (index < values.length)) ? values[index] : "";
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * @return the playlist, or null when it was cancelled or a playlist file could not be read
         */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            for (String[] entry : entries) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(entry[3]);
                if ((type == AudioItem.TrackType.PLAYLIST) || isPlaylistFile(entry[0])) {
                    try {
                        readPlaylistFile(entry, items);
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = State.DONE;
                        return null;
                    }
                } else {
                    items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                }
                if (state == State.CANCELLED) {
                    return null;
                }
            }
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.location = location;
            playlist.creator = creator;
            playlist.info = info;
            playlist.assetFolder = assetFolder;
            playlist.playMode = playMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return (state == State.DONE) ? playlist : null;
        }

        /**
         * Reads an M3U playlist file (an asset of the folder, or a web uri) and adds its tracks,
         * whose relative paths are taken from the playlist file's own location.
         */
        private void readPlaylistFile(String[] entry, List<AudioItem> items) throws IOException {
            String uri = entry[0];
            boolean web = uri.startsWith("http://") || uri.startsWith("https://");
            InputStream in;
            if (web) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                in = connection.getInputStream();
            } else {
                if (appContext == null) {
                    throw new IOException("No context to read " + uri);
                }
                in = appContext.getAssets().open(TextUtils.isEmpty(assetFolder) ? uri : assetFolder + "/" + uri);
            }
            String base = uri.substring(0, uri.lastIndexOf('/') + 1);
            String trackTitle = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        String trackUri = line.contains(":") ? line : (web ? new URL(new URL(uri), line).toString() : base + line);
                        if (TextUtils.isEmpty(trackTitle)) {
                            trackTitle = trackUri.substring(trackUri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(trackUri, trackTitle, entry[2], AudioItem.TrackType.FILE));
                        trackTitle = null;
                    }
                }
            }
        }
    }

    /**
     * A playlist written to, or read from, a JSON file in the app's files folder, with the time it
     * was written.
     */
    public static class PlaylistFile {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        public long timestamp;
        private Playlist playlist;
        private JSONObject data;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        public void read(Context context, String name) throws IOException {
            state = State.READING;
            try (FileInputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0 && (state != State.CANCELLED); ) {
                    bytes.write(buffer, 0, count);
                }
                if (state == State.CANCELLED) {
                    return;
                }
                data = new JSONObject(bytes.toString("UTF-8"));
                timestamp = data.getLong("timestamp");
                data.getJSONArray("tracks");
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void write(Context context, String name) throws IOException {
            state = State.WRITING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("location", playlist.location)
                        .put("creator", playlist.creator)
                        .put("info", playlist.info)
                        .put("assetFolder", playlist.assetFolder)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("composer", item.composer)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("type", item.trackType.name()));
                }
                json.put("tracks", tracks);
                try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private synchronized void finish() {
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        /**
         * The playlist that was read.
         */
        public Playlist toPlaylist(Context context) {
            JSONArray tracks = data.optJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.parse(track.optString("type")));
                item.composer = optString(track, "composer");
                item.artist = optString(track, "artist");
                item.album = optString(track, "album");
                items.add(item);
            }
            Playlist result = new Playlist(optString(data, "id"), optString(data, "title"), items);
            result.description = optString(data, "description");
            result.location = optString(data, "location");
            result.creator = optString(data, "creator");
            result.info = optString(data, "info");
            result.assetFolder = optString(data, "assetFolder");
            result.repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.setCurrentIndex(data.optInt("currentIndex", -1));
            return result;
        }

        private static String optString(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
