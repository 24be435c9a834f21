package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>IntentService responsible for loading, expanding and saving playlists.</p>
 */
public class Audioplayer_1602507350_98dfc97fd4_PlaylistManager extends IntentService {
	
	/**
	 * Written by the worker thread in onHandleIntent and read on the main thread in onDestroy, so
	 * volatile keeps the latest value visible. Stays UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread. It is only ever set
	 * to true, so every later LOAD or EXPAND handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	private static final String TAG = "Audioplayer_1602507350_98dfc97fd4_PlaylistManager";
	
	/**
	 * Ends with a dot so action and broadcast names can be appended; the preferences file name is
	 * this prefix without the trailing dot.
	 */
	private static final String ACTION_PREFIX = "com.priverio.dalailmerdu.Audioplayer_1602507350_98dfc97fd4.PlaylistManager.";
	/**
	 * Prefix of the intent parameters.
	 */
	private static final String EXTRA_PREFIX = "com.priverio.dalailmerdu.PlaylistManager.";
	/**
	 * Max age of a loaded playlist when the intent doesn't give one (one day).
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Action to expand a playlist template.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Action to cancel the processing.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Action to save the loaded playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Action that represents a loaded playlist.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Action that represents an expanded playlist.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action that represents an error.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Action that represents a saved playlist file.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Action that represents an playlist that could not be loaded.
	 */
	private static final String BROADCAST_STATUS = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Intent parameter containing the filename of the playlist.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Intent parameter containing the max age of the playlist in milliseconds.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Intent parameter containing the resource id of the array file containing the list of audio files.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * Intent parameter containing the resource id of the array file containing the list of audio track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";	
	/**
	 * Intent parameter containing the resource id of the array file containing the list of audio track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Intent parameter containing the resource id of the array file containing the list of audio track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Intent parameter containing the loaded {@link Playlist}'s id.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Intent parameter indicating whether or not to save the playlist after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Intent parameter containing details about the processing status.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Preference parameter containing details about the processing status.
	 */
	private static final String PREF_STATUS = "STATUS";
	/**
	 * The preferences file.
	 */
	private static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * The previously or currently loaded Playlist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Sends the local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The PlaylistFile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * The PlaylistExpander.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist is shared by all instances in the process and outlives the service;
	 * LOAD and EXPAND overwrite it.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1602507350_98dfc97fd4_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Hands back the last loaded or expanded {@link Playlist}.
	 * 
	 * @return the last loaded {@link Playlist}
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audioplayer_1602507350_98dfc97fd4_PlaylistManager() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this field, so it must be set before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		
		// A running file operation is flagged cancelled unless the status is SAVING, so destroying
		// the service does not interrupt a save. A started or running expander is always
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && 
				(this.playlistFile.isReading() || this.playlistFile.isWriting())) { 
			
			this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) { 
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent may be busy with
	 * earlier work; this lets CANCEL reach a load or expansion in progress. The CANCEL intent is
	 * still queued and later ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) { 
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (this.playlistExpander != null) { 
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Determines what action to take based on intent action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day when the extra is absent; createLoadIntent passes 0, which turns the age
				// check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once; a null filename is left out of the
				// error broadcast.
				if (filename == null || "".equals(filename)) { 
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading returns, so a cancel received mid-load reports
				// CANCELLED_LOADING even if a playlist was produced.
				if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) 
						|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) { 
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) { 
					if (playlist != null) { 
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers calling getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				
				// No playlist: the broadcast carries the status loadPlaylist left, STALE,
				// NOT_FOUND or ERROR_LOADING.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_STATUS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The template is whatever the last LOAD or EXPAND stored in this process; without
				// one, expansion fails with ERROR_EXPANDING.
				final Playlist template = Audioplayer_1602507350_98dfc97fd4_PlaylistManager.loadedPlaylist;
				
				if (template == null) { 
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				final String playlistId = template.id;
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a non-empty filename.
				final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				// When already cancelled, no expansion is attempted and playlist stays null.
				if (this.cancelled) { 
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, template.id);
					return;
				} else if (template != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// A new expander per EXPAND, kept in a field so onStartCommand and
						// onDestroy can cancel it.
						this.playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
						if (this.playlistExpander != null) { 
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.playlistExpander.creator = template.creator;
							this.playlistExpander.description = template.description;
							this.playlistExpander.info = template.info;
							this.playlistExpander.assetFolder = template.assetFolder;
							this.playlistExpander.location = template.location;
							this.playlistExpander.playMode = template.playMode;
							this.playlistExpander.shuffleMode = template.shuffleMode;
							this.playlistExpander.repeatMode = template.repeatMode;
							playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if expand returned a playlist.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) { 
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) { 
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) { 
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the template, so a further EXPAND would start from this
						// expanded playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) { 
						// Runs after the EXPANDED broadcast; the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						this.savePlaylist(playlist, filename);
					}
					return;
				}
				
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now; none, or a missing filename, gives
				// ERROR_SAVING.
				this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// CANCEL was already acted on in onStartCommand.
				return;
			}
		}
	}

	/**
	 * Loads and unmarshals the playlist specified by the filename.
	 * 
	 * @param filename the playlist filename
	 * @param maxAgeMillis the max age of the playlist, no limit if not positive
	 * @return a {@link Playlist} instance
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field so a CANCEL or onDestroy can flag this load.
		this.playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (this.playlistFile != null) { 
			try {
				// Taken before loading so time spent reading the file does not add to the
				// playlist's age.
				final long now = System.currentTimeMillis();
				this.playlistFile.read(this, filename);
				// A cancelled load returns null without setting a status, leaving LOADING.
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) { 
					if (this.playlistFile.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long playlistAgeMillis = now - this.playlistFile.timestamp;
				// Example: maxAgeMillis 86400000 and a timestamp two days old gives 172800000,
				// which is larger, so STALE. A timestamp in the future gives a negative age and is
				// also STALE. A maxAgeMillis of 0 or less skips the check.
				if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = this.playlistFile.toPlaylist(this);
				
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about fresh loads.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the current {@link Playlist} to the specified filename.
	 * 
	 * @param playlist the Playlist to save
	 * @param filename the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { 
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces the field; while the status is SAVING, onDestroy leaves this file operation
		// alone.
		this.playlistFile = new Playlist.PlaylistFile(playlist);
		if (this.playlistFile == null) { 
			return;
		}
		try {
			this.playlistFile.write(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Persists and sets the processing status.
	 * 
	 * @param status the processing status
	 */
	private void setStatus(PlaylistStatus status) {
		// Persisted as well so other components can read it through readStatus, including after
		// the service has stopped.
		this.status = status;
		this.persistStatus(PREF_STATUS, status);
	}
	
	/**
	 * Persists the status to {@link SharedPreferences}.
	 * 
	 * @param key the preference key
	 * @param status the status to persist
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) { 
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) { 
				editor.putString(key, status.name());
				// commit writes to storage before returning, which is acceptable here because this
				// runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads processing status from shared preferences, or returns {@link PlaylistStatus#UNKNOWN} if no previous status could be read.
	 * 
	 * @param context an instance of {@link ContextWrapper}
	 * @return the previous status or {@link PlaylistStatus#UNKNOWN} if no previous status could be read
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The stored status survives restarts, so a run that never finished still reads as
		// LOADING, EXPANDING or SAVING. valueOf throws IllegalArgumentException if the stored name
		// matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) { 
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Determines if playlist is expanding.
	 * 
	 * @param context an instance of {@link ContextWrapper}
	 * @return true if playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines if the playlist is loading or expanding.
	 * 
	 * @param context an instance of {@link ContextWrapper}
	 * @return true if playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines if the playlist is saving or expanding.
	 * 
	 * @param context an instance of {@link ContextWrapper}
	 * @return true if playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an {@link Intent} to load a playlist.
	 * 
	 * @param context the Context 
	 * @param filename the playlist filename
	 * @return an {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 means a load started through this intent is never treated as stale.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602507350_98dfc97fd4_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Broadcasts a message that a playlist was saved.
	 * 
	 * @param filename the saved playlist's filename
	 */
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts a message that an error occurred.
	 * 
	 * @param playlistFilename the playlist filename
	 * @param playlistId the playlist ID
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure from this status; filename and id are added only when
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null) { 
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) { 
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the prefix of this service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
