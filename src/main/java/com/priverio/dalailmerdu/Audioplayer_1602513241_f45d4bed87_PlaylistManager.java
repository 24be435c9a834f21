/*
 * Runs as an IntentService whose worker thread takes queued intents one at a time to load a saved
 * playlist file, to expand the current playlist with tracks from string-array resources, or to
 * save it, and reports each outcome through local broadcasts. A loaded or expanded playlist goes
 * into a static field, which later expand and save intents read, so a load or an expansion must
 * come before either of them. Each step records its status both in a volatile field and in private
 * shared preferences, and the static query methods read the stored copy. Cancel intents skip the
 * queue: onStartCommand flags the running reader or expander at once.
 */
package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service which manages a playlist.
 * It can:
 * <ul>
 *     <li>Load a playlist from internal storage
 *     and broadcast it to all listening activities.</li>
 *     <li>Expand a short playlist into a large one
 *     and broadcast it to all listening activities.</li>
 *     <li>Save it to internal storage.</li>
 * </ul>
 */
public class Audioplayer_1602513241_f45d4bed87_PlaylistManager extends IntentService {

    /**
     * intent data
     */
    private static final String ACTION_PREFIX = "com.priverio.dalailmerdu.Audioplayer_1602513241_f45d4bed87.PlaylistManager.";
    /**
     * Extra keys use a prefix distinct from ACTION_PREFIX, so receivers must use these constants
     * rather than build keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.priverio.dalailmerdu.PlaylistManager.";

    /**
     * Actions handled by this service.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every outgoing broadcast below is sent through the local broadcast manager with one of these
     * actions and with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The four RES_ID extras are ids of string-array resources read during expansion, and each
     * defaults to 0 when absent.
     */
    private static final String
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * preferences
     */
    private static final String PREFS_NAME = "com.priverio.dalailmerdu.Audioplayer_1602513241_f45d4bed87.PlaylistManager", PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives any single service instance; it holds the last playlist that was
     * loaded, expanded or set from outside.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrored into preferences by setStatus; broadcastError and the not-loaded broadcast copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both reading and writing, so a cancel or onDestroy affects whichever file
     * operation was created last.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Kept after an expansion ends, so later cancel checks in the load branch also see its
     * cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1602513241_f45d4bed87_PlaylistManager() {
        super("Audioplayer_1602513241_f45d4bed87_PlaylistManager");
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audioplayer_1602513241_f45d4bed87_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    static Playlist getSharedPlaylist() { return Audioplayer_1602513241_f45d4bed87_PlaylistManager.sharedPlaylist; }

    /**
     * Obtains the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless a playlist is being saved, cancels a running load,
     * and cancels a running expansion.
     */
    @Override
    public void onDestroy() {
        // While saving, a loader that is writing is left alone so the file write is not cut short,
        // whereas the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles cancel requests immediately instead of queueing them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // cancel handled here reaches the running job instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the cancellation of
                // the loader and expander.
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass and queued; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves the playlist on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent i;
            String filename = null;
            String playlist_id = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty name goes straight to the error branch without touching storage.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max_age);
                    // Cancellation is checked before the result, so a playlist that was read
                    // successfully is dropped if any cancel flag is set, including one left by an
                    // earlier expansion.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        i = new Intent();
                        i.setAction(BROADCAST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before sending, so a receiver calling
                        // getSharedPlaylist gets the new one; the broadcast itself carries only
                        // the file name and id.
                        setSharedPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
                // no file name was given
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist, so without a prior load or
                // setSharedPlaylist it ends in ERROR_EXPANDING with neither file name nor id.
                Playlist playlist = getSharedPlaylist();
                if (playlist != null) {
                    playlist_id = playlist.id;
                    // A missing id stays 0, for which Resources.getStringArray throws
                    // NotFoundException, and nothing in this method catches it.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns saving off.
                    final boolean save_after_expanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before any work returns early, without creating an
                    // expander.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander replaces the previous one, so cancel and onDestroy
                            // now target this expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files_arr = resources.getStringArray(files_res_id);
                                String[] titles_arr = resources.getStringArray(titles_res_id);
                                String[] descriptions_arr = resources.getStringArray(descriptions_res_id);
                                String[] track_types_arr = resources.getStringArray(track_types_res_id);
                                // The metadata and the three modes are copied from the source
                                // playlist, so the expanded playlist keeps its id, title and
                                // settings and only gains tracks.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.assetFolder = playlist.assetFolder;
                                expander.description = playlist.description;
                                expander.location = playlist.location;
                                expander.playMode = playlist.playMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                // The four arrays are handed over together; a null result from
                                // build() counts as failure below.
                                expandedPlaylist = expander.
                                        addTracks(files_arr,
                                          titles_arr,
                                          descriptions_arr,
                                          track_types_arr)
                                        .build();
                            }
                        }
                    }
                    /*
                     * if expanding was cancelled, report it and skip the rest,
                     * else broadcast the expanded playlist or an error
                     */
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist_id);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the shared field
                        // is replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setSharedPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // Saving runs on the same worker thread after the broadcast and moves the
                        // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING, with its
                        // own broadcast.
                        if (save_after_expanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlist_id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever the shared field holds is saved; a null playlist or an empty file name
                // ends in ERROR_SAVING.
                savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, already handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND,
     * or left at LOADING after a cancelled read.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the read's own duration does not add to the
                // file's age.
                final long time_now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = time_now - loader.timestamp;
                    // With max_age 86400000 and a timestamp two days old, age is 172800000, which
                    // exceeds the limit, so the status is STALE; a timestamp in the future gives a
                    // negative age and is also STALE, while max_age 0 accepts any age.
                    if (max_age > 0 && (age < 0 || age > max_age)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // no saved playlist exists
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the named file; a missing playlist, an empty name or an IOException
     * all end in ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Replacing the loader lets onDestroy see this writer, which it leaves running because
            // the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                // Returning here skips the error status and broadcast at the end.
                return; //exit if no error occurred
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Stores the status in preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts sent next on this thread report the new status; the
        // preference copy serves readStatus in other components.
        this.status = status;
        this.storeStatus(PREF_STATUS, status);
    }

    /**
     * Stores given status.
     */
    private void storeStatus(String pref, PlaylistStatus status) {

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit returns only after the write, which is acceptable because setStatus is
                // only called on the worker thread.
                editor.commit(); //apply() is async
            }
        }
    }

    /**
     * Reads the status from preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // this class only stores name() values.
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the stored status, so it keeps answering EXPANDING if the process ended during an
     * expansion and nothing updated the value.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether the stored status says that a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent which loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final String action = ACTION_LOAD;
        Intent intent = new Intent(action, null, context, Audioplayer_1602513241_f45d4bed87_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final String action = BROADCAST_SAVED;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS holds the current status field, so each caller sets the status first; the file
     * name and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final String action = BROADCAST_ERROR;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast actions also start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
