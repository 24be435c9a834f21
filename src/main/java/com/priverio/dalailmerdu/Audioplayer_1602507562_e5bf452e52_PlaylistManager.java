/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a new playlist from the current one plus tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and each status change is also
 * committed to shared preferences for the static query helpers. The static currentPlaylist links
 * the jobs: successful LOAD or EXPAND replaces it, while EXPAND and SAVE read it. CANCEL is seen
 * in onStartCommand on the main thread, ahead of the queue, and flags the running job through the
 * volatile fields.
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

public class Audioplayer_1602507562_e5bf452e52_PlaylistManager extends IntentService {

  /**
   * Shared by all instances and threads; EXPAND or SAVE run before any successful load or
   * setCurrentPlaylist find it null and report an error.
   */
  private static Playlist currentPlaylist;
  /**
   * Last status set by this instance; every STATUS extra reports it, and onDestroy checks it for
   * SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because the main thread (onStartCommand, onDestroy) marks or cancels the objects the
   * worker thread is using.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by CANCEL and never cleared, so every later job handled by this instance treats itself as
   * cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

/**
 * Lets other code install the playlist that EXPAND and SAVE will work on.
 */
static void setCurrentPlaylist(Playlist playlist) {
  currentPlaylist = playlist;
}

static Playlist getCurrentPlaylist() {
  return currentPlaylist;
} 

public Audioplayer_1602507562_e5bf452e52_PlaylistManager() {
    super("Audioplayer_1602507562_e5bf452e52_PlaylistManager");
}

@Override
public void onCreate() {
  super.onCreate();
  // Created before any intent is handled, since every broadcast path uses it.
  this.broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
  // Marks a read or write in progress as cancelled, except while the status is SAVING, so a save
  // under way is left unmarked.
  if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isReading()) || (playlistFile.isWriting())))
    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
  if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
    playlistExpander.cancel();
  super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
  // Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
  // job is still inside onHandleIntent.
  if (intent != null) {
    String action = intent.getAction();
    if ("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.action.CANCEL".equals(action)) {
      cancelled = true;
      if (playlistFile != null)
        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
  }
  // The CANCEL intent is still queued through super and reaches onHandleIntent, where it does
  // nothing.
  return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent) {
  Playlist playlist = null;
  if (intent != null) {
    String action = intent.getAction();
    if ("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME");
      // The default 86400000 ms is 24 × 60 × 60 × 1000, one day; createLoadIntent passes 0, which
      // turns the age check off.
      long maxAgeMillisecs = intent.getLongExtra("com.priverio.dalailmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);
      // A null filename leaves the FILENAME extra out of the error broadcast, while an empty one
      // is included.
      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation wins over the result: even a playlist read before the cancel arrived is
        // discarded and CANCELLED_LOADING sent.
        if (cancelled || ((playlistFile != null) && (playlistFile
            .isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (playlist != null) {
            Intent bintent = new Intent();
            bintent.setAction("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bintent.addCategory("android.intent.category.DEFAULT");
            // Replaced before sending, so a receiver calling getCurrentPlaylist gets this
            // playlist.
            currentPlaylist = playlist;
            bintent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", filename);
            bintent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(bintent);
          } else {
            // The STATUS extra tells receivers why nothing was loaded, for example STALE or
            // NOT_FOUND as set in loadPlaylist.
            Intent bintent = new Intent();
            bintent.setAction("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bintent.addCategory("android.intent.category.DEFAULT");
            bintent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.STATUS", status
                .name());
            bintent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(bintent);
          }
        }
      }
    } else {
      if ("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static, so this job works on one playlist even if another thread
        // replaces currentPlaylist meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        String playlistId = null;
        boolean saveAfterExpanding = false;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          playlistId = sourcePlaylist.id;
          // Each resource id defaults to 0 when the extra is absent; callers must supply all four
          // as string-array resources.
          int filesResId = intent.getIntExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILES_RES_ID",
              0);
          int titlesResId = intent.getIntExtra("com.priverio.dalailmerdu.PlaylistManager.extra.TITLES_RES_ID",
              0);
          int descriptionsResId = intent.getIntExtra("com.priverio.dalailmerdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              0);
          int trackTypesResId = intent.getIntExtra("com.priverio.dalailmerdu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              0);
          String filename = intent.getStringExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME");
          // A null or empty filename disables saving here.
          saveAfterExpanding = (filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra("com.priverio.dalailmerdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              false));
          // Checked before any resources are read, so a CANCEL that arrived while this intent
          // waited in the queue skips the work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before building so CANCEL or onDestroy on the main thread can
              // cancel it mid-build.
              playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = playlistExpander;
                // The source playlist's metadata and modes carry over; only the tracks come from
                // the resource arrays.
                expander.creator = sourcePlaylist.creator;
                expander.info = sourcePlaylist.info;
                expander.description = sourcePlaylist.description; 
                expander.assetFolder = sourcePlaylist.assetFolder;
                expander.location = sourcePlaylist.location;
                expander.playMode = sourcePlaylist.playMode;
                expander.shuffleMode = sourcePlaylist.shuffleMode;
                expander.repeatMode = sourcePlaylist.repeatMode;
                playlist = expander
                  .addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // As with LOAD, a cancel takes priority over a playlist that was built.
          if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast and before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(playlist);
            Intent bintent = new Intent();
            bintent.setAction("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bintent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            bintent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(bintent);
            // Saving follows the EXPANDED broadcast, so receivers get EXPANDED first and then
            // SAVED or ERROR.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            // Reached when resources were null or the build produced no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if ("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, intent
            .getStringExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME"));
      } else if ("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }
}

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Kept in the field so onStartCommand or onDestroy can mark it CANCELLED while read runs.
    playlistFile = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (playlistFile != null) {
      try {
        // Taken before reading, so the age compares the file timestamp with the moment loading
        // began.
        long now = System.currentTimeMillis();
        playlistFile.read(this, filename);
        // A cancel leaves the status as it was, for the caller to report.
        if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
          // Cancelled or failed: no playlist is returned
          if (playlistFile.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the difference
          // exceeds the limit and STALE is set; a timestamp later than now gives a negative
          // difference, also STALE; with maxAge 0 any timestamp passes.
          long diffMillisecs = now - playlistFile.timestamp;
          if ((maxAgeMillisecs > 0L)
              && ((diffMillisecs < 0L) || (diffMillisecs > maxAgeMillisecs))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before the caller's cancel check, so a load cancelled after
            // this point has already been passed on.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or null or empty filename skips the write and falls through to the error
    // steps.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so onDestroy sees the write, which it leaves alone because the status is
      // SAVING.
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Returning skips the ERROR_SAVING steps below, which every other path reaches.
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field and the persisted copy change together, so broadcasts and readStatus report the same
   * value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(
        "com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager", 0);
    if (preferences == null)
      return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null)
      return;
    editor.putString(key, status
        .name());
    // commit writes synchronously, so the status is stored before the following broadcast is sent.
    editor.commit();
  }

  /**
   * Reads the persisted value, so it reflects the last setStatus of any instance even after the
   * service stopped; UNKNOWN when nothing was stored.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = contextWrapper.getSharedPreferences(
        "com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString(
          "STATUS", 
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * These checks use the persisted status rather than a running service, so any component can call
   * them.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * With max age 0 the age check is skipped, so a load started from this intent never reports
   * STALE.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = null;
    intent = new Intent("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.action.LOAD", null, context,
        Audioplayer_1602507562_e5bf452e52_PlaylistManager.class);
    intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        0L);
    return intent;
  }

  /**
   * Sent only after a successful write.
   */
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The second argument carries a playlist id into PLAYLIST_ID; null arguments leave their extras
   * out, and STATUS always carries the current status, so setStatus must come first.
   */
  private void broadcastError(String filename, String tabId) {
    Intent intent = new Intent();
    intent.setAction("com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.STATUS", status
        .name());
    if (filename != null)
      intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", filename);
    if (tabId != null)
      intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.PLAYLIST_ID", tabId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Common prefix of the action and broadcast names; the extra keys use a different prefix.
   */
  public static String getPrefix() {
    return "com.priverio.dalailmerdu.Audioplayer_1602507562_e5bf452e52.PlaylistManager.";
  }
}
