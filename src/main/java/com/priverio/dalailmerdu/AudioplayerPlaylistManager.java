package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.priverio.dalailmerdu.Playlist.PlaylistExpander;
import com.priverio.dalailmerdu.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manage loading, expanding and saving of playlist objects. An instance of
 * this intent service is started by the current activity and local broadcasts
 * are used to notify the activity when loading, expanding or saving completes.
 * This way the UI is not blocked when working with playlists.
 * 
 * Loading consists of reading a playlist from a file and instantiating the
 * corresponding Playlist object. Expanding builds a new playlist from the
 * current base playlist and the file, title, description and track type
 * string arrays whose resource ids are passed as extras. A playlist is saved
 * by wrapping it in a PlaylistFile object and writing that object to a file.
 */
public class AudioplayerPlaylistManager extends IntentService {
	// Broadcast action prefix strings.
	private final static String PREFIX =
		"com.priverio.dalailmerdu.Audioplayer_1602507407_8f9ff1a18c.PlaylistManager.";

	// Prefix of the extras passed to and returned by this service.
	private final static String EXTRA_PREFIX =
		"com.priverio.dalailmerdu.PlaylistManager.";

	// Name of the shared preferences holding the status of this service.
	private final static String PREFS_NAME =
		"com.priverio.dalailmerdu.Audioplayer_1602507407_8f9ff1a18c.PlaylistManager";

	// This is a collection of PlaylistManager broadcast actions that this
	// service sends to the current activity after completing a requested
	// operation.
	public class Broadcast {
		public final static String
			PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
			PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
			PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
			PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",

			// Loading, expanding or saving error broadcasts
			ERROR = PREFIX + "broadcast.ERROR";
	}

	// This is a collection of PlaylistManager filter actions that can be used
	// by the current activity to request an operation supported by this
	// service.
	public class Action {
		public final static String
			LOAD = PREFIX + "action.LOAD",
			EXPAND = PREFIX + "action.EXPAND",
			SAVE = PREFIX + "action.SAVE",
			CANCEL = PREFIX + "action.CANCEL";
	}
	
	// This is a collection of PlaylistManager extras that can be passed to this
	// service by an intent defining some operation to be performed or
	// returned by this service for: successful operations, erroneous operations
	// and/or operation status.
	public class Extra {
		public final static String
			STATUS = EXTRA_PREFIX + "extra.STATUS",
			FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	}
	
	/**
	 * This is static, so it outlives any single service instance. EXPAND and SAVE read it, and
	 * only successful LOAD and EXPAND operations replace it.
	 */
	private static Playlist currentPlaylist;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// This is the most recently posted status of this intent service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// This is the most recently created playlist loader or saver.
	private volatile PlaylistFile loader;
	
	// This is the most recently created playlist expander.
	private volatile PlaylistExpander expander;

	// This is true if the current loading or expanding operation is cancelled.
	private volatile boolean cancelled;

	public AudioplayerPlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audioplayer_1602507407_8f9ff1a18c_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// onDestroy is called if an existing intent service needs to be killed
	// for resources or some other reason.
	@Override
	public void onDestroy() {
		// Cancel any current loading operation.
		if (status != PlaylistStatus.SAVING && loader != null &&
			loader.isReading())
			loader.state = PlaylistFile.State.CANCELLED;

		// Stop any current expanding operation.
		if (expander!= null && (
				expander.isPending() || expander.isRunning()))
			expander.cancel();

		// The loader and expander are cancelled first, because the parent's onDestroy shuts down
		// the worker thread.
		super.onDestroy();
	}

	// The onStartCommand() method is called by Android each time an intent is
	// received for this IntentService. A CANCEL intent is handled here at
	// once, before any queued intents are processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any current loading or expanding operation.
		if (intent != null && Action.CANCEL.equals(intent.getAction())) {
			// cancelled is only ever set to true, so it stays true for the rest of this instance's
			// life.
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistFile.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by the parent class, and it reaches onHandleIntent
		// later as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	// onHandleIntent will be called on a worker thread launched by the parent
	// class so if this function handles a long process, the UI will be not
	// affected.

	// onHandleIntent() references intents received with loading, expanding and
	// saving operations where various extras are available for completing the
	// operation. These extras are:
	//	STATUS: 				This is the status of the service.
	//	FILENAME: 				This is a playlist filename.
	//	PLAYLIST_ID: 			This an id that uniquely identifies a playlist.
	//	MAX_AGE_MILLISECS: 		This is the maximum playlist age in milliseconds.
	//	FILES_RES_ID: 			Resource id of the playlist files string array.
	//	DESCRIPTIONS_RES_ID: 	Resource id of the playlist descriptions string array.
	//	TITLES_RES_ID: 			Resource id of the playlist titles string array.
	//	TRACK_TYPES_RES_ID: 	Resource id of the playlist track types string array.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		// This is the filter action associated with the intent.
		String action = intent.getAction();

		// LOAD
		if (Action.LOAD.equals(action)) {
			// LOADING is stored before anything else so that isLoadingOrExpanding() from other
			// components reports true for the whole load, including the error path below.
			setStatus(PlaylistStatus.LOADING);

			// This is the playlist file name.
			String filename =  intent.getStringExtra(Extra.FILENAME);

			// Value in milliseconds that contrains what it means for a playlist
			// to be fresh. If maxAgeMS is zero, a loaded playlist is always
			// considered fresh. 
			long maxAgeMS = intent.getLongExtra(Extra.MAX_AGE_MILLISECS,
				24 * 3600 * 1000);

			if (filename == null || "".equals(filename)) {
				// Show that an error occurred.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}

			// Try to load the playlist.
			Playlist playlist = loadPlaylist(filename, maxAgeMS);
			// Cancellation wins even if a playlist was loaded. It is then dropped and
			// currentPlaylist keeps its old value.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
			}
			else if (playlist != null) {
				// Notify the current activity that loading was successful.
				if (playlist != null) {
					// This is the loaded playlist.
					Intent broadcast = new Intent();
					broadcast.setAction(Broadcast.PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(
						Extra.FILENAME, filename);
					broadcast.putExtra(
						Extra.PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// At this point status is NOT_FOUND, STALE or ERROR_LOADING.
				broadcast.putExtra(Extra.STATUS, status.name());
				broadcast.putExtra(Extra.FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		}
		// EXPAND
		else if (Action.EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// A local snapshot keeps the base fixed even if setCurrentPlaylist() is called during
			// expansion.
			Playlist base_playlist = currentPlaylist;
			if (base_playlist == null) {
				// There is no base playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}

			// Get the playlist id of the playlist to be expanded.
			String playlist_id = base_playlist.id;

			// Resource ids of the resources needed to create the final playlist.
			int files_res_id = intent.getIntExtra(Extra.FILES_RES_ID, 0);
			// A missing resource id extra defaults to 0. getStringArray(0) throws
			// Resources.NotFoundException, which is not caught here, so all four ids must be
			// passed.
			int titles_res_id = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);

			// File name for saving the expanded playlist.
			String filename = intent.getStringExtra(Extra.FILENAME);

			// Save the expanded playlist only if a non-empty file name is
			// given and saving was requested. The default is false.
			boolean save_after_expanding = false;
			if (filename != null && !"".equals(filename) && intent.getBooleanExtra(
				Extra.SAVE_AFTER_EXPANDING, false))
				save_after_expanding = true;

			// This stays null when resources are unavailable, which leads to ERROR_EXPANDING
			// unless the expander reports cancellation.
			Playlist final_playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, base_playlist.id);
				return;
			}
			// Expand the playlist only if there is a base playlist and
			// resources are available.
			else if (base_playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Instantiate a new expander for this playlist id.  
					expander = new PlaylistExpander(base_playlist.id, base_playlist.title);
					if (expander != null) {
						// Array of file names needed to expand a base playlist.
						String[] filenames = resources.getStringArray(files_res_id);

						// Array of track titles needed to expand a base playlist.
						String[] titles = resources.getStringArray(titles_res_id);

						// Array of track descriptions needed to expand a base playlist.
						String[] descriptions = resources.getStringArray(descriptions_res_id);

						// Array of track types needed to expand a base playlist.
						String[] track_types = resources.getStringArray(track_types_res_id);

						// Copy the settings of the base playlist to the expander.
						expander.assetFolder = base_playlist.assetFolder;

						expander.info = base_playlist.info;

						expander.description = base_playlist.description;
						expander.location = base_playlist.location;
						expander.playMode = base_playlist.playMode;
						expander.shuffleMode = base_playlist.shuffleMode;
						expander.repeatMode = base_playlist.repeatMode;
						expander.creator = base_playlist.creator;
						// Expand the playlist.
						final_playlist = expander.addTracks(filenames, titles,
							descriptions, track_types).build();
					}
				}
			}
			// If an expanding operation was cancelled,
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// The error carries the base playlist id, because no expanded playlist exists.
				sendError(null, playlist_id);
				return;
			}

			// Successfully expanded the playlist and notified the current
			// activity.
			if (final_playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(final_playlist);

				if (final_playlist != null) {
					// This is the expanded playlist.
					Intent broadcast = new Intent();
					broadcast.setAction(Broadcast.PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// receivers calling getCurrentPlaylist() see it.
					currentPlaylist = final_playlist;
					broadcast.putExtra(
						Extra.PLAYLIST_ID, final_playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				// save after expanding
				if (save_after_expanding)
					savePlaylist(final_playlist,
						filename);
			}
			// Erroneous expanding operation.
			else {
				// Show that an error occurred.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlist_id);
			}
		}
		else if (Action.SAVE.equals(action)) {
			// Show that this intent service is saving a playlist.
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever playlist is current. A null playlist or a missing file name ends
			// in ERROR_SAVING.
			savePlaylist(currentPlaylist,
				intent.getStringExtra(Extra.FILENAME));
		}
		else if (Action.CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	// Load a playlist from a specified playlist file. Return the playlist if
	// it was loaded, else null. This is successful if the file was found,
	// it could be loaded, and the playlist is fresh.
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		// Kept in a volatile field so that onStartCommand and onDestroy, running on the main
		// thread, can cancel it while this worker thread loads.
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent reading the file does not add
				// to the playlist's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				long age = now - loader.timestamp;
				// An age below zero means the file's timestamp lies after the moment loading
				// began, and such a playlist counts as stale. A maxAgeMS of zero or below turns
				// the age check off.
				if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	// savePlaylist()
	// Write a playlist to the given file.
	private void savePlaylist(Playlist playlist,
		String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field also holds the saver. This is why onDestroy skips cancelling it while
		// status is SAVING.
		loader = new PlaylistFile(playlist);
		if (loader == null)
			return;
		try {
			loader.write(this, filename);
			// SAVED is stored before the broadcast, so a receiver calling getStatus() sees it.
			setStatus(PlaylistStatus.SAVED);
			sendSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	/**
	 * The field feeds the broadcast extras. The preferences copy is what the static is... checks
	 * read from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	// Save a status to the shared preferences of this service.
	private void saveStatus(String settingName, PlaylistStatus state) {
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(settingName, state.name());
		// commit() writes synchronously, so the new status is readable as soon as setStatus
		// returns.
		editor.commit();
	}

	// Get the state of the PlaylistManager instance as saved in the
	// shared preferences of the Context cw. If no state was saved,
	// UNKNOWN is returned.
	static PlaylistStatus getStatus(
		ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				 PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS"))
			return status;
		String value = prefs.getString("STATUS", status.name());
		// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
		// constant.
		return PlaylistStatus.valueOf(value);
	}

	// Return true if the current PlaylistManager state is
	// EXPANDING.
	static boolean isExpanding(
		ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Return true if the current PlaylistManager state is
	// LOADING or EXPANDING.
	static boolean isLoadingOrExpanding(
		ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	// Return true if the current PlaylistManager state is SAVING or EXPANDING.
	static boolean isSavingOrExpanding(
		ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.SAVING ||
			state == PlaylistStatus.EXPANDING;
	}

	// Return an intent for starting a PlaylistManager service
	// that will load a playlist from the given playlist file,
	// whatever its age.
	static Intent createLoadIntent(Context context,
		String filename) {
		Intent intent = new Intent(Action.LOAD, null, context,
			AudioplayerPlaylistManager.class);
		intent.putExtra(Extra.FILENAME, filename);
		// This must be a long. getLongExtra does not read an int extra and would fall back to the
		// one-day default.
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// sendSaved()
	// Saving playlist is complete. Notify the current activity.
	private void sendSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	// sendError()
	// An operation was unsuccessful.
	private void sendError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers set an error or cancelled status before calling
		// this.
		intent.putExtra(Extra.STATUS, status.name());
		if (filename != null)
			intent.putExtra(Extra.FILENAME, filename);
		if (id != null)
			intent.putExtra(Extra.PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(intent);
	}

	public static String getPrefix() {
		return PREFIX;
	}
}
