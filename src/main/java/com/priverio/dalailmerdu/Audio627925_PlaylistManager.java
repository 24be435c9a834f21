/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand on the main thread. The working
 * playlist sits in a static field shared through setPlaylist and getPlaylist. A load replaces it,
 * an expand reads and then replaces it, and a save writes it out, so an expand or save needs a
 * loaded or set playlist first. Each step's PlaylistStatus is kept in a volatile field and
 * committed to private SharedPreferences, where the static helpers read it from other components.
 * Outcomes reach listeners as local broadcasts carrying the filename, playlist id or status name.
 */
package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627925_PlaylistManager extends IntentService {
    /**
     * Holds the latest step of the current request; volatile because onDestroy on the main thread
     * reads it while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * volatile so the main thread can cancel whatever expander the worker last created.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save, so a cancel reaches only the latest file operation.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Static, so it outlives any one service instance; replaced only after a load that is not
     * cancelled or a successful expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request on the main thread and checked by the worker after a load and before
     * an expansion; nothing in this class resets it.
     */
    private volatile boolean cancelled;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio627925_PlaylistManager() {
        super("Audio627925_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, an active read or write is marked cancelled; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            /* if the loader is currently active, cancel it */
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel acts while the
            // worker is still busy with an earlier request; the intent is still passed to super
            // and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String playlistFileName;
        String playlistId;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                long maxAgeMillis;

                setStatus(PlaylistStatus.LOADING);
                playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a playlist older than one day counts as stale;
                // createLoadIntent passes 0, which turns the age check off.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else {
                    playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and currentPlaylist keeps its old value.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();

                            playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so that a receiver
                            // calling getPlaylist sees the new playlist; the status stays FRESH as
                            // set by loadPlaylist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // The playlist is null without cancellation, so the status set by
                        // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) carries the reason to
                        // receivers.
                        Intent playlistNotLoadedIntent = new Intent();

                        playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                Playlist expanded;

                // Expansion works on whatever playlist the last load, expansion or setPlaylist
                // left in the static field; with none, the final else reports ERROR_EXPANDING
                // without an id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    expanded = null;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int typesResId;
                    boolean saveAfterExpanding;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] types;

                    // Each of the four ids must name a string-array resource, since getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, such as
                    // the default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires both the flag and a non-empty filename.
                    saveAfterExpanding = playlistFileName != null && ! "".equals(playlistFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // The main thread has signaled to cancel, do so
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources;

                        resources = getResources();
                        if (resources != null) {
                            // The expander takes the playlist's id, title and the settings copied
                            // below, then builds a new Playlist with the resource tracks added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                types = resources.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.location = playlist.location;
                                expander.playMode = playlist.playMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.assetFolder = playlist.assetFolder;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrived while addTracks or build ran shows up here and takes
                    // precedence over any built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        // Order matters: status, the AudioService notice, the field update and
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent playlistExpandedIntent = new Intent();

                            playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist; savePlaylist reports ERROR_SAVING when there is none
                // or the filename extra is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand; nothing left to do here
            }
        }
    }

    /**
     * Reads the file through a new PlaylistFile kept in loader, so a cancel can reach it, and
     * returns the playlist only when it is fresh. Otherwise it returns null after setting STALE,
     * NOT_FOUND or ERROR_LOADING, or, for a cancelled read, leaves the status for the caller to
     * set.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        long now;
        long age;
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Age is measured from just before the read starts. With maxAgeMillis of one day
                // (86,400,000), a timestamp two days old gives an age of 172,800,000 and STALE,
                // and a timestamp later than now gives a negative age, also STALE; a maxAgeMillis
                // of 0 accepts any age.
                now = System.currentTimeMillis();
                loader.read(this, playlistFileName);
                if ( ! loader.isCancelled() && ! loader.hasFailed()) {
                    age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // The playlist is either dated in the future or is too stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is not stale
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks its inputs first, then writes through a new PlaylistFile kept in loader.
     * onStartCommand can cancel the write, while onDestroy, seeing SAVING, leaves it alone.
     * Success broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes to both the field and SharedPreferences; broadcastError reads the
     * field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit writes synchronously, so once setStatus returns the value is stored where
                // readStatus can find it.
                editor.commit();
            }
        }
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none is stored; the value
     * outlives the service, so it names the last step written, which need not belong to a request
     * still running.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String intentSourceId) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627925_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, intentSourceId);
        // A max age of 0 disables the staleness check, so a load from this intent accepts a file
        // of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private void broadcastSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name with whichever of filename and playlist id is non-null;
     * receivers tell failures apart by EXTRA_STATUS.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also names the SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX =
            "com.priverio.dalailmerdu.Audio627925.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.priverio.dalailmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.priverio.dalailmerdu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.priverio.dalailmerdu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.priverio.dalailmerdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.priverio.dalailmerdu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.priverio.dalailmerdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public static final String EXTRA_STATUS =
            "com.priverio.dalailmerdu.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.priverio.dalailmerdu.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Ends in a dot and begins every ACTION_BROADCAST_* value, so receivers can match this
     * service's broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

}
