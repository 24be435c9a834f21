/*
 * Runs playlist work as an IntentService, one queued intent at a time on a worker thread. LOAD
 * reads a cached playlist file and checks its age, EXPAND builds a full playlist from four
 * string-array resources, and SAVE writes a playlist to a file. LOAD, EXPAND and SAVE share the
 * static currentPlaylist, so EXPAND and SAVE work on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there, and the order of requests matters. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, which the static readers query without a
 * service instance, and reports results as local broadcasts. CANCEL is caught in onStartCommand on
 * the calling thread so it can stop the running reader or expander.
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

public class Audioplayer_1602507172_5a8e928f2d_PlaylistManager extends IntentService {

	// Current playlist is cached here
	private static Playlist currentPlaylist = null;

    // Used to post local broadcasts
	private LocalBroadcastManager localBroadcastManager;

    // Current playlist cache file manager
    private volatile Playlist.PlaylistFile playlistFile;

    // Current playlist expander
    private volatile Playlist.PlaylistExpander expander;

    // Current PlaylistStatus
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used to cancel ongoing expanding/loading
    // (saving cannot be cancelled)
    private volatile boolean cancelled;

	// Action PREFIX
	static private final String ACTION_PREFIX = "com.priverio.dalailmerdu.Audioplayer_1602507172_5a8e928f2d.PlaylistManager.";

	// Extra PREFIX
	static private final String EXTRA_PREFIX = "com.priverio.dalailmerdu.PlaylistManager.extra.";

	// Name of the preferences file holding the status
	static private final String PREFS_NAME = "com.priverio.dalailmerdu.Audioplayer_1602507172_5a8e928f2d.PlaylistManager";
	
	// Broadcast intent constants
	static public final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static public final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static public final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static public final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// onHandleIntent() action constants
	static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand as soon as it arrives, not when its turn in the worker queue
	 * comes.
	 */
	static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// onHandleIntent() extra constants
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four extras are resource ids of string arrays that EXPAND reads and hands to the
     * expander together.
     */
    static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The name given to super becomes the name of the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1602507172_5a8e928f2d_PlaylistManager() {
	    super("Audioplayer_1602507172_5a8e928f2d_PlaylistManager");
    }

    // Set the static currentPlaylist
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so a playlist set here is shared by all instances and is what the
        // next EXPAND or SAVE uses.
        currentPlaylist = playlist;
    }

    // Get the cached static currentPlaylist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // The Service can be destroyed explicitly, so cancel ongoing
    // loading (but NOT saving) and expanding
    @Override
    public void onDestroy() {
        // A write in progress is left alone while status is SAVING, so saving runs to completion
        // even when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    // Marks the file operation as cancelled; the isCancelled checks in
                    // onHandleIntent and loadPlaylist then stop using its result.
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // Since onHandleIntent starts the next intent request only after the
    // current one is completed, to provide an intent action that can cancel the
    // current loading or expanding (but not saving), onStartCommand is used to
    // check for the CANCEL request and set the cancelled flag
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancellation request
        if (intent != null) {
            // Runs on the calling thread before the intent is queued, so the flags change while
            // the worker may still be busy with an earlier LOAD or EXPAND.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Stop playlist loading and expanding
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // reader, writer or expander still running unless status is SAVING.
                stopSelf();
            }
        }
        // super still queues the intent, so a CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent, for example after a restart by the system;
        // there is nothing to do then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        String filename;
        Resources res;

        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so status readers see LOADING as soon as this
            // request starts.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
            // passes 0, which loadPlaylist treats as no age limit.
            long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, max_age_millisecs);
            // Three sources count as cancellation: the flag from onStartCommand, the file reader,
            // and any expander left from an earlier EXPAND in this instance.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // At this point status tells why: NOT_FOUND, STALE or ERROR_LOADING, as set in
            // loadPlaylist, and it is sent in EXTRA_STATUS.
            if (playlist == null) {
                // No usable playlist: it was missing, stale
                // or could not be loaded
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast_intent);
                return;
            }
            // Notify any interested parties that a playlist is currently available
            Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(ACTION_PLAYLIST_LOADED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache is updated before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            currentPlaylist = playlist;
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast_intent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is copied into a local once, so a later setCurrentPlaylist does not
            // change the playlist this expansion works on.
            Playlist rawPlaylist = currentPlaylist;
            if (rawPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            String playlist_id = rawPlaylist.id;
            int files_resource_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_resource_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_resource_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_resource_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null or empty filename turns off saving after expanding.
            boolean save_after_expanding = (filename == null || "".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // The flag set by an earlier CANCEL stops expansion before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, rawPlaylist.id);
                return;
            } else if (rawPlaylist != null && (res = getResources()) != null) {
                // Kept in a field so onStartCommand and onDestroy can cancel it while addTracks
                // runs on this worker thread.
                expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                if (expander != null) {
                    final String[] files = res.getStringArray(files_resource_id);
                    final String[] titles = res.getStringArray(titles_resource_id);
                    final String[] descriptions = res.getStringArray(descriptions_resource_id);
                    final String[] track_types = res.getStringArray(track_types_resource_id);
                    // Copy the settings from the raw playlist
                    expander.assetFolder = rawPlaylist.assetFolder;
                    expander.description = rawPlaylist.description;
                    expander.location = rawPlaylist.location;
                    expander.playMode = rawPlaylist.playMode;
                    expander.shuffleMode = rawPlaylist.shuffleMode;
                    expander.repeatMode = rawPlaylist.repeatMode;
                    expander.creator = rawPlaylist.creator;
                    expander.info = rawPlaylist.info;
                    playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                }
            }
            // Check whether expanding was cancelled
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            // Status is EXPANDED before AudioService is told and the broadcast is sent, so
            // listeners that read the status see the finished state.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the raw one in the cache, so a later SAVE writes the
            // expanded version.
            currentPlaylist = playlist;
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast_intent);
            // Save the newly expanded playlist if requested by the
            // EXTRA_SAVE_AFTER_EXPANDING extra
            if (save_after_expanding) {
                // Saving runs in the same worker call, so ACTION_PLAYLIST_SAVED or ACTION_ERROR
                // comes after ACTION_PLAYLIST_EXPANDED and status moves on to SAVED or
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is cached; if nothing is, savePlaylist sets ERROR_SAVING and
            // broadcasts an error.
            Playlist playlist = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        // Stored in the field so a CANCEL or onDestroy can reach the reader while read is running.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // @formatter:off
                final long query_millisecs = System.currentTimeMillis(); /*
				 * Get time just before
				 * we access the
				 * file
				 */
                // @formatter:on
                playlistFile.read(this, filename);
                // A failed read sets ERROR_LOADING; a cancelled read returns null without changing
                // status, and onHandleIntent then reports it as CANCELLED_LOADING.
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                // Age is measured from the time taken just before the read. For example, a
                // timestamp 30 minutes before the query gives 1800000 ms, which is within the
                // 86400000 ms default, so the playlist is FRESH. A timestamp after the query time
                // gives a negative age and counts as STALE unless the limit is 0 or less.
                long file_age_millisecs = query_millisecs - playlistFile.timestamp;
                if (max_age_millisecs <= 0 || (file_age_millisecs >= 0 && file_age_millisecs <= max_age_millisecs)) {
                    playlist = playlistFile.toPlaylist(this);
                    // Playlist loading successful
                    setStatus(PlaylistStatus.FRESH);
                    // Playlist is now fresh
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Cached playlist is too old - need to expand the playlist
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException except) {
                // A missing cache file is an expected case: no stack trace is printed, and
                // onHandleIntent then broadcasts ACTION_PLAYLIST_NOT_LOADED with status NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
                // No sense reporting errors due to files not being found
            } catch (IOException except) {
                except.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING); // Report error
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename ends with ERROR_SAVING and an ACTION_ERROR broadcast that
        // carries the filename given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so later cancel and onDestroy calls see the writer; onDestroy leaves
        // it alone while status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null)
            return;
        try {
            playlistFile.write(this, filename);
            // SAVED is recorded before the broadcast; broadcastSaved sends no status, so receivers
            // read it through readStatus if they need it.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException except) {
            except.printStackTrace();
        }
        // Reached only when write threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        // The value is stored as well as kept in the field, so the static readers see it from any
        // component without a service instance.
        putStatusPref("STATUS", new_status);
    }

    private void putStatusPref(String key_value, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the new status is stored
        // before the worker moves on.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key_value, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
        PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context_wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException when the stored string is not the name of a
            // PlaylistStatus constant.
            playlist_status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlist_status;
    }

    static boolean isExpanding(ContextWrapper context_wrapper) {
        // Reads the stored status, so a status left by an earlier run of the service is reported
        // until a new one is written.
        PlaylistStatus playlist_status = readStatus(context_wrapper);
        return playlist_status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus playlist_status = readStatus(context_wrapper);
        return playlist_status == PlaylistStatus.LOADING || playlist_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus playlist_status = readStatus(context_wrapper);
        return playlist_status == PlaylistStatus.SAVING || playlist_status == PlaylistStatus.EXPANDING;

    }

    // Creates an intent that loads the playlist cached in the given file
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service with ACTION_LOAD; the service starts when it is
        // passed to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602507172_5a8e928f2d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = accept a cached
        // playlist of any age
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries the current status; the filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns only the action prefix; the extra names are built on EXTRA_PREFIX, which is a
     * different string.
     */
    static public String getPrefix() {
        return ACTION_PREFIX;
    }
}
