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
 * Runs each intent on one worker thread, one at a time. onStartCommand and onDestroy run on the
 * main thread, so fields they share with the worker are volatile.
 */
public class Audioplayer_1602512919_6a577019ff_PlaylistManager extends IntentService {
	
	// file name of the playlist to load
	public static final String EXTRA_FILENAME = "com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME";
	
	// maximum age of a cached playlist file, in milliseconds; zero or less accepts any age
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.priverio.dalailmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// ID of the playlist
	public static final String EXTRA_PLAYLIST_ID = "com.priverio.dalailmerdu.PlaylistManager.extra.PLAYLIST_ID";

	// PlaylistManager status
	public static final String EXTRA_STATUS = "com.priverio.dalailmerdu.PlaylistManager.extra.STATUS";

	// ID of the resource name array that stores the list of audio files
	public static final String EXTRA_FILES_RES_ID = "com.priverio.dalailmerdu.PlaylistManager.extra.FILES_RES_ID";

	// ID of the resource name array that stores the list of audio file titles
	public static final String EXTRA_TITLES_RES_ID = "com.priverio.dalailmerdu.PlaylistManager.extra.TITLES_RES_ID";

	// ID of the resource name array that stores the list of audio file descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priverio.dalailmerdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// ID of the resource name array that stores the list of audio track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.priverio.dalailmerdu.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// whether expanded playlist should be saved to a file name specified in EXTRA_FILENAME
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priverio.dalailmerdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Action to expand a previously-loaded playlist
	private static final String ACTION_EXPAND = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.action.EXPAND";
	
	// Action to save a playlist to file
	private static final String ACTION_SAVE = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.action.SAVE";
	
	// Action to load a playlist file
	private static final String ACTION_LOAD = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.action.LOAD";

	// Action to cancel a multi-stage playlist loading operation
	private static final String ACTION_CANCEL = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.action.CANCEL";

	// Broadcast action: data file has been loaded
	public static final String BROADCAST_PLAYLIST_LOADED = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.broadcast.ERROR";
	
	// static reference to the currently-loaded playlist
	private static Playlist currentPlaylist;
	
	// other instance vars
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in memory and mirrored to shared preferences by setStatus, so the static queries below
	 * can read it with only a context.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here resets this flag, so once a cancel arrives every later load or expand handled
	 * by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private static final String PREF_NAME = "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public Audioplayer_1602512919_6a577019ff_PlaylistManager() {
		// The name passed to the superclass names the worker thread.
		super(Audioplayer_1602512919_6a577019ff_PlaylistManager.class.getSimpleName());
	}
	
	// package visibility
	static void setCurrentPlaylist(Playlist newValue) {
		Audioplayer_1602512919_6a577019ff_PlaylistManager.currentPlaylist = newValue;
	}
	
	// package visibility
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1602512919_6a577019ff_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the file state is left alone, so destroying the service does not mark a
		// pending save cancelled. A load in progress is marked CANCELLED.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isReading() || this.loader.isWriting())) {
			this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, before queueing. onHandleIntent only runs after earlier intents
		// finish, which would be too late to stop a running load or expand.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stops the service even with intents still queued. onDestroy then cancels any loader
			// or expander still running.
			this.stopSelf(); // stops the service
		}
		// The cancel intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); 
	}
	
	/** 
	 * Handles a single load, expand or save action per intent.  Changes in state are broadcast to any listeners.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Step 1:  Load
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 86400000 ms (24 hours). createLoadIntent
				// passes 0 to accept a file of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					// Error, invalid file name
					setStatus(PlaylistStatus.ERROR_LOADING);  
					broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrives during the load
					// overrides any result, even a loaded playlist.
					if ((this.cancelled) || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Successful load:  broadcast results to anybody listening
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Ends here, so a load intent never falls through to the expand or save
						// steps.
						return;
					} else {
						// Failed load:  broadcast results
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name()); // report load failure status
						broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
						this.broadcastManager.sendBroadcast(broadcastIntent);
						return;  // no save, end processing here
					}
				}
			}
			// Step 2:  Expand
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so a concurrent setCurrentPlaylist cannot swap
				// the source mid-expansion.
				final Playlist sourcePlaylist = currentPlaylist; // local copy of the static reference
				if (sourcePlaylist == null) {
					// Error, source playlist not available in current state
					setStatus(PlaylistStatus.ERROR_EXPANDING);  
					broadcastError(null, null);
				} else {
					String sourcePlaylistId = sourcePlaylist.id;  // for broadcast, if needed
					// A missing extra yields 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty file name turns off saving.
					final boolean isSaveAfterExpanding = (((filename == null) || ("".equals(filename))) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Perform the expansion
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = sourcePlaylist.description;
								this.expander.creator = sourcePlaylist.creator;
								this.expander.info = sourcePlaylist.info;
								this.expander.assetFolder = sourcePlaylist.assetFolder;
								this.expander.location = sourcePlaylist.location;
								this.expander.playMode = sourcePlaylist.playMode;
								this.expander.shuffleMode = sourcePlaylist.shuffleMode;
								this.expander.repeatMode = sourcePlaylist.repeatMode;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel during addTracks overrides a playlist that
					// was produced.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						// Successful expand:  broadcast results to anybody listening
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Step 3:  Save
						if (isSaveAfterExpanding) {		
							// The status moves from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING. The EXPANDED broadcast has already been sent.
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
						// Failed expand:  broadcast results
						setStatus(PlaylistStatus.ERROR_EXPANDING);  
						broadcastError(null, sourcePlaylistId);
					}
					return; // end processing here
					
				}
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment. If none is current, the
				// result is ERROR_SAVING.
				Playlist sourcePlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sourcePlaylist, filename);
			}
			// Step 4:  Cancel
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh enough. Otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING. Stores the loader in a field so a cancel or
	 * onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the load's own duration is not counted as
				// file age.
				final long nowMillis = System.currentTimeMillis();
				this.loader.read(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					final long ageMillis = nowMillis - this.loader.timestamp;
					// Example: with a limit of 86400000 ms, a file modified 90000000 ms ago is
					// stale. A negative age (modified time in the future) is also stale, unless
					// the limit is 0 or less.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0)&&(ageMillis <= maxAgeMillis))) {
						// Success: playlist file is available and fresh enough
						playlist = this.loader.toPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Stale playlist (file available)
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// No playlist (file not available)
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);  
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a cancel or onDestroy during the save acts on this saver.
		this.loader = new Playlist.PlaylistFile(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);  
			broadcastSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);  
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is persisted on the calling thread, which is the worker for all calls in
		// this class.
		saveStatus(PREF_STATUS, this.status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// Unlike apply(), commit() blocks until the preferences are written to disk.
				editor.commit();  // synchronous
			}
		}
	}
	
	// package visibility
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	// static method available to package
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	// static method available to package
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// static method available to package
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Builds a load intent that accepts a cached file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602512919_6a577019ff_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero signifies a cached file is acceptable, however old
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The file name and playlist ID extras are added only when non-null, so receivers must handle
	 * their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.priverio.dalailmerdu.Audioplayer_1602512919_6a577019ff.PlaylistManager.";
	}
	
}
