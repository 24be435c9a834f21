/*
 * Runs one audio playlist screen: a RecyclerView of tracks above play, pause, previous, next,
 * shuffle and repeat controls that drive a bound AudioService, while a bound AudioCacheService
 * tracks downloaded copies. The playlist is built at once from resource arrays or loaded and
 * expanded by Audio627925_PlaylistManager. The manager hands it back through a static slot and a
 * local broadcast caught by PlaylistManagerReceiver. AudioServiceReceiver turns service broadcasts
 * into control updates, and CacheSyncTask reconciles cache entries in the background. onStart
 * binds and registers everything that onStop saves, unbinds and unregisters, so the playlist,
 * audioService and audioCacheService fields are shared by every path.
 */
package com.priverio.dalailmerdu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every user action lands in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected. Base-class hooks such as setContentView(),
 * isToolbarEnabled and onToolbarSwatchReady shape the layout and the toolbar colors.
 */
public class Audio627925 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sTrackInfoEnabled = true;

    /**
     * One navigator shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentNavigator sActivityHelper = new AndromoActivity.ParentNavigator();

    /**
     * Background color of the music controls, taken from onToolbarSwatchReady whenever the swatch
     * is not -1; it stays 0 until then.
     */
    private int swatchColor;

    /**
     * Receives the audio service's local broadcasts once onStart has registered it. Each handler
     * writes straight into this activity's views and fields, relying on views found in onCreate or
     * looked up again lazily, so it only does work between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get intent action
            String action = intent.getAction();

            // Another screen's playlist may own the service, and its broadcasts must not move
            // these controls. isPlayingThisPlaylist is also false while audioService or the
            // playlist is null, so broadcasts that arrive before the connection or before the
            // playlist are dropped as well.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra must hold the name of an AudioService.State constant; Enum.valueOf
            // throws for a missing or unknown name, so the sender has to fill it.
            if ("com.priverio.dalailmerdu.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.priverio.dalailmerdu.extra.STATE");
                intent.getIntExtra("com.priverio.dalailmerdu.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing: shows the service's now-playing text, shows the pause button
                    // (setPlayButtonsVisible shows it only for this playlist, which was checked
                    // above), stops any pause blink and zeroes the seek bar and clock so the old
                    // track's position does not linger.
                    case Preparing:
                        {
                            // Show now playing text or loading text
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Show pause button
                            setPlayButtonsVisible(true);

                            // Switch to the timer text view
                            hideTrackTimer();

                            // Clear seek bar and timer
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;

                    // Playing: updateControls re-reads duration and position from the service,
                    // sets the seek bar maximum and schedules the once-a-second progressUpdater,
                    // which stops rescheduling itself once the service no longer plays.
                    case Playing:
                        {
                            updateControls();

                            // Show pause button
                            setPlayButtonsVisible(true);

                            // Switch to the timer text view
                            hideTrackTimer();
                        }
                        break;

                    // Paused: only the play button shows, and timerHelper keeps flipping the
                    // current time between visible and invisible until hideTrackTimer stops it on
                    // the next Preparing, Playing or Stopped state.
                    case Paused:
                        // Show play button
                        setPlayButtonsVisible(false);

                        // Start blinking the current time
                        if (timerHelper != null) {
                            timerHelper.start();
                        }

                        break;

                    // Stopped: onStop clears seekBar, so the bar may have to be looked up again
                    // before it is zeroed.
                    case Stopped:
                        {
                            // Clear seek bar and timer
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Show play button
                            setPlayButtonsVisible(false);

                            // Switch to the timer text view
                            hideTrackTimer();

                            // Clear status text
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                // The title is cleared only when it is not already the no_track
                                // placeholder, so a screen showing "no track" keeps showing it
                                // after a stop.
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Update the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change rebinds all rows so they can reflect the new state;
                // recyclerView is used without a check because onCreate sets it.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.priverio.dalailmerdu.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar maximum set from
                // getDuration and as TimeFormat.format; a missing extra reads as 0. The broadcast
                // is dropped while seekBar is null, for example before updateControls has found it
                // again after a stop.
                if (seekBar != null) {
                    int     position = intent.getIntExtra("com.priverio.dalailmerdu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.priverio.dalailmerdu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.priverio.dalailmerdu.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is blanked
                // while the service is stopped and the title is not the placeholder, matching what
                // the Stopped case leaves, so a late title broadcast does not bring back a stopped
                // track's name.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.priverio.dalailmerdu.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a broadcast without a
                // message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.priverio.dalailmerdu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED broadcast; its only job is to start a
     * fresh CacheSyncTask, which also cancels any pass still running.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file selected when the service connected has loaded; a sync that ran
            // before saw none of its entries.
            syncCache();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get intent action
            String action = intent.getAction();

            if ("com.priverio.dalailmerdu.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.priverio.dalailmerdu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the replies of Audio627925_PlaylistManager to loadPlaylist, expandPlaylist and
     * savePlaylist. The playlist is not in the intent: it is read from the manager's static
     * getPlaylist slot, so a reply must be handled before another request refills that slot. A
     * PLAYLIST_NOT_LOADED reply turns into an expandPlaylist request, whose answer comes back as
     * PLAYLIST_EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get intent action
            String action = intent.getAction();

            // Loaded reply. The service-membership test and both modes are taken before
            // this.playlist is replaced: isSameList must compare the service's list with the list
            // shown until now, and getRepeatMode and getShuffleMode fall back to this.playlist
            // when getPrefs returns null.
            if ("com.priverio.dalailmerdu.Audio627925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it is not playing another playlist
                boolean saveState = (audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                            audioService.getPlaylist().isSameList(playlist));

                // Get the current repeat and shuffle modes, in case the saved playlist doesn't contain them
                Playlist.RepeatMode        currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode        currentShuffleMode = getShuffleMode();

                // Get the saved playlist
                Playlist savedPlaylist = Audio627925_PlaylistManager.getPlaylist();
                // A null slot means the manager produced nothing; the screen keeps its current
                // playlist and nothing else changes.
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // Make sure the saved playlist has the repeat and shuffle modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // this.playlist already points at the loaded list here, so inside
                    // syncServicePlaylist the identity test compares the service's list with this
                    // new object; the service keeps its current track and player state when it
                    // plays the same list, and is left on its own list otherwise.
                    syncServicePlaylist(playlist);

                    // Binds the new list to the adapter, restores the saved scroll row, reruns the
                    // cache sync and starts any pending auto play.
                    refreshPlaylistAdapter();

                    // Make sure the state is preserved
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // saveState was fixed before the swap; only in that case is the service
                    // pointed at the new list with its start position reset to 0.
                    if (saveState) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A service paused on this list gets the blink back here, because
                    // updateControls just above does not start it.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                        // Start blinking the current time
                        if (timerHelper != null) {
                            timerHelper.start();
                        }
                    }
                }
            } else if ("com.priverio.dalailmerdu.Audio627925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();

            } else if ("com.priverio.dalailmerdu.Audio627925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service only if it is not playing another playlist
                boolean saveState = (audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                            audioService.getPlaylist().isSameList(playlist));

                // Get the current repeat and shuffle modes, in case the saved playlist doesn't contain them
                Playlist.RepeatMode        currentRepeatMode = getRepeatMode();
                // Expanded reply, in the same order as the loaded case: service membership and
                // modes are captured before the swap. No savePlaylist call follows, since
                // expandPlaylist already told the manager to save after expanding.
                Playlist.ShuffleMode        currentShuffleMode = getShuffleMode();

                // Get the expanded playlist
                Playlist savedPlaylist = Audio627925_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // Make sure the expanded playlist has the repeat and shuffle modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Make sure the state is preserved
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (saveState) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the refresh indicator even when the manager returned no playlist, so the
                // spinner started by expandPlaylist ends on every expansion reply.
                clearRefreshPending();

            } else if ("com.priverio.dalailmerdu.Audio627925.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING ends the refresh indicator, since only expansion starts it; a
                // missing status is ignored.
                String status = intent.getStringExtra("com.priverio.dalailmerdu.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus  playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            clearRefreshPending();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist row's cache entry in line with the files on disk,
     * the cache settings and the service's current track. doInBackground returns a Boolean telling
     * whether any entry changed, and onPostExecute redraws the list only then. syncCache starts
     * each run and cancels the previous one, onStop cancels the last, and the row loops check
     * isCancelled on every step.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; every step reads this activity's playlist and bound
         * services through it.
         */
        Audio627925   activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist    playlist = activity.playlist;
            boolean             updated = false;
            // With no playlist or no bound cache service there is nothing to compare; the pass
            // returns false, and a later syncCache from the cache connection, the LOADED broadcast
            // or refreshPlaylistAdapter tries again.
            if ((playlist == null) || (activity.audioCacheService == null)) {
                return (updated);
            }

            // Read once per pass so every row is judged by the same settings.
            boolean useCache = CacheSettings.isCacheEnabled();
            boolean cancelQueued = CacheSettings.shouldCancelQueued();

            // Make sure the cache state of each item in the current playlist is in sync with the cache
            if (activity.audioService != null) {
                // When the service is on another list, currentAudioItem is the empty item, so no
                // row counts as the current track and the playback markers below can only be
                // cleared, not set.
                boolean isCurrentItem = activity.playlist.isSameList(activity.audioService.getPlaylist());
                AudioItem currentAudioItem = isCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int     size = activity.playlist.getCount();
                for (int row = 0; (row < size) && !isCancelled(); ++row) {
                    AudioItem item = activity.playlist.getItem(row);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentAudioItem);
                        if (activity.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.inUse) {
                                // item is saved to the user cache folder
                                if (!(useCache && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                    // An in-use entry keeps that flag only while caching is
                                    // enabled and its file still exists at the cache service's
                                    // path; otherwise the flag is dropped and the row counts as
                                    // changed.
                                    activity.audioCacheService.setInUse(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // item is downloaded to the cache
                                if (useCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    // A finished download whose file exists while caching is on
                                    // becomes in use; otherwise the entry goes back to READY. Both
                                    // outcomes count as a change.
                                    activity.audioCacheService.setInUse(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.READY);
                                }
                                updated = true;
                            }

                            // Playback markers use the status read when this row's entry was
                            // fetched. A PLAYING or STREAMING status on a row that is not the
                            // service's current track on this list is stale and is turned into
                            // STOPPED.
                            CacheItem.Status state = cacheItem.status;
                            if (cancelQueued && (state == CacheItem.Status.QUEUED)) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) &&
                                    (!isCurrentItem || !isCurrentTrack)) {
                                // Not the track being played, so mark it as stopped
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current track then gets the live status: STREAMING or
                        // PLAYING while it plays, PAUSED while paused. A stopped service leaves
                        // the entry as the steps above set it.
                        if (isCurrentItem && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the in-use and downloaded rules run; playback
                // markers are left untouched because there is no current track to compare with.
                int     size = activity.playlist.getCount();
                for (int row = 0; (row < size) && !isCancelled(); ++row) {
                    AudioItem item = activity.playlist.getItem(row);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.inUse) {
                                if (useCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    // An in-use entry whose file is still usable needs no change
                                    // and is not counted.
                                    continue;
                                }
                                activity.audioCacheService.setInUse(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    // Entries in any other state, such as QUEUED or READY, are not
                                    // touched by this branch.
                                    continue;
                                }
                                if (useCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setInUse(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.READY);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return (updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean     updated = (Boolean) result;
            // A cancelled run was superseded by a newer syncCache or ended by onStop, so it does
            // not redraw; an unchanged pass avoids rebinding every row for nothing.
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /***
     * Track to play once the playlist and the audio service are ready, or -1.
     */
    private int autoPlayTrack = -1;
    /***
     * Used to signal that the first track should be played once the playlist and the audio service are ready.
     */
    private boolean autoPlayPending;

    // Set while a non-configuration instance is being retained
    private boolean retainedInstance;

    /**
     * Set in onCreate and used without null checks by most later code, so the layout must provide
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so the scroll row can be saved with findFirstCompletelyVisibleItemPosition and
     * restored, and so goto_current_track can scroll a row to the top.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays call for expansion through the playlist manager. It picks
     * loading over building in onCreate and gates saving in onStop and reloading in onRestart; it
     * survives recreation under the PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;

    /**
     * The list this screen shows. When onServiceConnected finds the service on the same list, this
     * becomes the service's own object, so index, order and mode changes are then seen by both;
     * CacheSyncTask also reads it from its background thread.
     */
    private Playlist playlist;
    private PlaylistAdapterHelper metadataHolder;
    private PlaybackType playMode = PlaybackType.STREAM;
    /**
     * Cleared in onStop and found again by updateControls or the Stopped handler, so every use is
     * guarded against null.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by the setters below and reused afterwards.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Cleared in onStop and after starting a track in updateTrackDisplay; updateControls treats a
     * null view as a reason to rewrite the title.
     */
    private TextView trackTitleView;
    /**
     * Looked up in onCreate or lazily; setPlayButtonsVisible shows one and hides the other on each
     * call.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Tint for buttons, title and clock; applyToolbarColors replaces it when a toolbar theme is
     * found or an override color other than -1 is given.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * derives it from the toolbar theme and the primary color.
     */
    private int secondaryColor = -536870913;

    /**
     * Filled once in onCreate from AppInfo.getNameId and passed back to AppInfo.getName when share
     * text needs a fallback.
     */
    int defaultColor = -1;
    /**
     * The sound request waiting for a permission answer (1 ringtone, 2 notification, 3 alarm), or
     * -1; it survives the dialogs, the settings screen and the permission callback, and each
     * outcome resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending sound request applies to, or -1; always set and reset together with
     * permissionRequestCode.
     */
    private int permissionRequestItem = -1;
    /**
     * The refresh menu item, kept only when refreshNeeded; null before the menu exists or when the
     * item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh indicator should spin once the menu item exists;
     * setRefreshPending sets it while refreshItem is still null and onCreateOptionsMenu applies
     * it.
     */
    private boolean refreshPending;
    /**
     * Whether the menu offers refresh; set for expandable playlists and saved with the state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is shown; cleared by its OK button and by cancelling it,
     * and saved so a recreated screen keeps the playlist from expiring while the dialog returns.
     */
    boolean showingTrackInfo;
    /**
     * One toast reused by showToast so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved with the
     * instance state and compared with no_track to decide when the title may be replaced.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice while the connection is
     * pending and onStop also unbinds a bind that never connected.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    private boolean serviceBound = false;
    /**
     * Same pair as cacheBound and cacheBindRequested, for the audio service; updateTrackDisplay
     * also sets bindRequested when it binds with a play intent.
     */
    private boolean bindRequested = false;

    /**
     * Turn the ringtone, notification, alarm and share context entries on or off; the selection
     * handlers check them again before acting.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * True shows share as a toolbar action with its icon; false removes the item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the next timerHelper run gives the current time; flipped on each run.
     */
    private boolean timerToggle = false;
    /**
     * Created with the activity; task callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The one running sync pass, or null; syncCache cancels it before starting another.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved with the state and reapplied in onPrepareDialog;
     * reset to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; saved under GettingTrackInfo so that preparing dialog 3
     * again after recreation restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    AsyncTask metadataTask;
    /**
     * Uri of the last live stream whose info fetch returned null; isNewTrackInfo keeps that uri
     * from being fetched again, and it is saved with the state.
     */
    volatile String lastBad7Html;

    private int displayRotation = -1;

    /**
     * Managed dialog ids: 3 is the progress dialog shown while info is fetched, and preparing it
     * starts the fetch; 2 shows the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; they start above 1 to 6, which the ringtone, notification, alarm,
     * share and track info entries use, so onContextItemSelected can dispatch on the group alone
     * while the item id carries the row.
     */
    private static final int CONTEXT_TRACK_DOWNLOAD          = 11;
    private static final int CONTEXT_TRACK_QUEUE             = 12;
    private static final int CONTEXT_TRACK_CANCEL            = 13;
    private static final int CONTEXT_TRACK_PLAY_HERE         = 14;
    private static final int CONTEXT_TRACK_PLAY_NOTIFICATION = 15;
    private static final int CONTEXT_TRACK_PAUSE             = 16;
    private static final int CONTEXT_TRACK_STOP              = 17;
    private static final int CONTEXT_TRACK_RESET             = 18;
    private static final int CONTEXT_TRACK_DELETE            = 19;

    /**
     * Connection to the audio service. On connect it refreshes the controls, reconciles the
     * screen's playlist with the service's and runs any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds a reference to the service
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder carries a reference to the service; the following steps check
            // audioService for null rather than assuming the reference is set.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                // Start blinking the current time
                if (timerHelper != null) {
                    timerHelper.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // Make sure that the playlist matches or replaces the currently playing playlist
                Playlist        p = audioService.getPlaylist();
                // A service with a non-empty list keeps it. If that list is this screen's list,
                // the screen adopts the service's object so both share one current index and
                // order; if it is another list, the service keeps playing it and this screen shows
                // its own. A service with no list or an empty one is given this screen's list.
                if ((p != null) && (p.getCount() != 0)) {
                    // If the playlists match, use the service's playlist
                    if (playlist.isSameList(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setContinuePlaying(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlaying(false);
                }

                // Auto play runs here only when the playlist already exists; otherwise
                // refreshPlaylistAdapter runs it when the playlist arrives. Example: AutoPlayTrack
                // 2 in the intent starts row 2 and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    // Play the track
                    updateTrackDisplay(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track
                    updateTrackDisplay(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn after the connection because getShuffleMode and getRepeatMode may
            // now fall back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // This is called when the connection with the service has been unexpectedly disconnected -
        // that is, its process crashed.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. selectCache picks the shared cache file before
     * mergeAndDelete is given this screen's own file name, and a first sync pass starts at once;
     * AudioCacheServiceReceiver syncs again when the service reports the file loaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds a reference to the cache service
            ServiceBinder   binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio627925_cache.dat");

            // Synchronize the cache with the playlist
            syncCache();
        }

        // This is called when the connection with the service has been unexpectedly disconnected -
        // that is, its process crashed.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataHolder = null;
        }
    };

    // Blinks the current time while paused
    private DelayedRunnable timerHelper = new DelayedRunnable(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current time's visibility; DelayedRunnable repeats the run
            // between timerHelper.start and stop.
            if (currentTimeView != null) {
                if (timerToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timerToggle = !timerToggle;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and clock, then reposts itself after 1000 ms
     * while the service plays. A position of -1 shows 0:00. Once playback stops the chain ends;
     * quitProgressHandlers removes a run still pending.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int     progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update the seek progress every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio627925_activity_title));
    }

    /**
     * Parent navigation is allowed when the shared navigator reports the parent reachable for the
     * "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the control stub is inflated before its buttons are looked up, the recycler
     * view exists before any playlist is bound, and saved state is restored before the playlist
     * path is chosen, since that choice reads showingTrackInfo and playlistExpandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627925_activity_title);

        // Setup the bottom music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With -1 as the inflated id, the inflated root keeps the id from its own layout.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                // The controls were not inflated
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Repeat
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Filled only once per instance.
        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getNameId(this);
        }

        boolean gettingTrackInfo;
        // Keys match onSaveInstanceState. A saved pending item also counts as getting track info,
        // which only affects the playlist expiry chosen below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;

            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent  intent = getIntent();
        if (intent != null) {
            // -1 means no auto play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is already loading or expanding, for example across a rotation, no new
        // request is made and its reply is awaited.
        if (!Audio627925_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                                                this,
                                                R.array.Audio627925_track_types,
                                                R.array.Audio627925_track_files);
            if (this.playlistExpandable) {
                refreshNeeded = true;
                // Load the playlist
                long    expirySpan = 86400000L; // 1 day in milliseconds
                // Don't expire while showing or getting track info
                if (this.showingTrackInfo || gettingTrackInfo) {
                    expirySpan = 0L;
                }
                // The manager is asked to load the saved file; its PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED reply decides whether the list must be expanded.
                loadPlaylist(expirySpan);
            } else {
                // Create a new playlist from the package resources, and update the recycler view
                Playlist.PlaylistExpander    expander = new Playlist.PlaylistExpander(this);

                // A fixed list is built right here from the resource arrays, with its assets under
                // this folder, and bound to the adapter at once; no manager round trip is needed.
                expander.assetFolder = "Audio627925/playlist_0";
                Playlist.PlaylistExpander tracks = expander
                    .addTracks(
                        this,
                        R.array.Audio627925_track_files,
                        R.array.Audio627925_track_titles,
                        R.array.Audio627925_track_descriptions,
                        R.array.Audio627925_track_types);
                tracks.playMode = Playlist.PlayMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.senderTag = getClass().getName();

                this.playlist = tracks.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start still needs playlistExpandable and
            // refreshNeeded for the menu; after recreation both were restored from the saved
            // state. An expansion in progress keeps the refresh indicator spinning.
            if (savedInstanceState == null) {
                refreshNeeded = this.playlistExpandable = Playlist.isExpandable(
                                                this,
                                                R.array.Audio627925_track_types,
                                                R.array.Audio627925_track_files);
            }
            if (Audio627925_PlaylistManager.isExpanding(this)) {
                setRefreshPending();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the device rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Apply default toolbar and controls colors
        applyToolbarColors(-1);
    }

    /***
     * Set the controls colors to a given color, or if -1, the color given by the toolbar theme.
     * @param overrideColor The primary color (-1 to use the toolbar theme)
     */
    private void applyToolbarColors(int overrideColor) {
        // primaryColor comes from the override or, for -1, from the text color suited to the
        // toolbar theme's background; with no toolbar theme (resource id 0) it keeps its previous
        // value. secondaryColor starts as primaryColor and is then derived from the theme
        // background and primaryColor. Buttons, title and times get the primary tint, the shuffle
        // and repeat indicators the secondary one.
        if (overrideColor == -1) {
            // Get the toolbar theme
            int textTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                primaryColor = DisplayUtils.getTextColorFor(DisplayUtils.getThemeBackgroundColor(this, textTheme));
            }
        } else {
            primaryColor = overrideColor;
        }

        // Secondary color is determined using the toolbar theme and the primary color
        secondaryColor = primaryColor;
        int textTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            secondaryColor = DisplayUtils.getSecondaryTextColor(DisplayUtils.getThemeBackgroundColor(this, textTheme), primaryColor);
        }

        ImageView   play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView   pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView    track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(primaryColor);
        }

        TextView    timer = (TextView) findViewById(R.id.time_current);
        if (timer != null) {
            timer.setTextColor(primaryColor);
        }

        // Previous
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView    totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A toolbar color of -1 leaves the control background as it is. The text color is passed on as
     * the override, so a text color of -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {

        // Controls color
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;

            LinearLayout    musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        // Text colors for the controls
        applyToolbarColors(textColor);
    }

    /***
     * Get the SharedPreferences holding the shuffle and repeat modes.
     * @return SharedPreferences for the audio activities, or null.
     */
    private SharedPreferences getPrefs() {
        // This file holds the shuffle and repeat modes shared by audio screens; the list scroll
        // row goes to getPreferences, which is private to this activity.
        return (getSharedPreferences("com.priverio.dalailmerdu.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Runs on each return to the foreground: re-reads the playback type, binds both services
     * unless bound or pending, and registers the four receivers, each only while its field is
     * null, so a start without a matching stop does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get play mode preference
        this.playMode = PodcastPreferences.getPlaybackType(this);

        // Bind to the music service
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action and player type 0 travel on the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent  intent = new Intent("com.priverio.dalailmerdu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.priverio.dalailmerdu.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts of state changes in the audio service
        if (this.audioServiceReceiver == null) {
            IntentFilter    filter = new IntentFilter("com.priverio.dalailmerdu.broadcast.STATE_CHANGED");
            filter.addAction("com.priverio.dalailmerdu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.priverio.dalailmerdu.broadcast.POSITION_CHANGED");
            filter.addAction("com.priverio.dalailmerdu.broadcast.TRACK_CHANGED");
            filter.addAction("com.priverio.dalailmerdu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register to receive broadcasts about ringtone setting status
        if (this.setRingtoneReceiver == null) {
            IntentFilter    filter = new IntentFilter("com.priverio.dalailmerdu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.priverio.dalailmerdu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Register to receive broadcasts about playlist loading/saving status
        if (this.playlistManagerReceiver == null) {
            IntentFilter    filter = new IntentFilter("com.priverio.dalailmerdu.Audio627925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priverio.dalailmerdu.Audio627925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priverio.dalailmerdu.Audio627925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priverio.dalailmerdu.Audio627925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priverio.dalailmerdu.Audio627925.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Register to receive the cache service's word that its cache file has loaded
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter    filter = new IntentFilter("com.priverio.dalailmerdu.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // Runs before the connection callback; onServiceConnected refreshes the controls again
        // once the service is known.
        updateControls();
    }

    /**
     * After a stop, an expandable list is refreshed from the manager's status. An EXPANDED status
     * expands again, and a SAVED status loads the file with a one-day limit (86400000 ms). Any
     * other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus  status = Audio627925_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load the playlist and update the recycler view
                loadPlaylist(86400000L);     // refresh if older than 1 day
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static String  sendAnalyticsEvent() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll row and player state are written on every pause so a later refreshPlaylistAdapter
     * can restore the row.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding
     * it, cancels the sync pass, unbinds both services including binds still pending, unregisters
     * all receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio627925_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop synchronizing the cache
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind from the music service
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // Unbind from the cache service
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        // Unregister broadcast receivers
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Clear view pointers
        this.trackTitleView = null;
        // These views are looked up again after the next start by the lazy setters and
        // updateControls.
        this.seekBar = null;

        // The playlist receiver is unregistered above, so an expansion reply can no longer stop
        // the indicator; it is stopped here instead.
        clearRefreshPending();
    }

    /**
     * Cancels a running info fetch and forgets the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // The pause blink ends with the screen.
        this.timerHelper.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Keys mirror those read in onCreate. The info dialog's scroll offset is read from the live
     * view, so it is current even if the user scrolled after the dialog was prepared.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View    scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts as
     * no phone, which hides and refuses the ringtone choice.
     */
    private boolean hasTelephony() {
        TelephonyManager    tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return (true);
        }

        return (false);
    }

    /**
     * Dispatches the control buttons by view id. Previous and next go to the service when it holds
     * this list; otherwise they only move the list's current index and redraw the rows, so nothing
     * starts playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int     id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play reassigns the service to this list first, so pressing play also takes the
                // service over from another screen's list; it then asks for the list's current
                // index, or 0 without a list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.priverio.dalailmerdu.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.priverio.dalailmerdu.extra.PLAYER_TYPE", 0);
                startService(intent);

                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this list, the step goes to the service and its broadcasts
            // update the screen afterwards.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
            Playlist.RepeatMode     repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Share becomes a toolbar action or is removed; refresh stays only for expandable lists, and a
     * refresh that began before the menu existed starts spinning now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            // Show the share menu item as an action
            MenuItem    item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                setRefreshPending();
            }
        } else {
            // Remove the refresh menu item
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem    item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(
                                    (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                                R.id.shuffle_mode_off :
                                                R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode     repeatMode = this.getRepeatMode();
                int     itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Menu shuffle and repeat choices set the mode without a toast. Refresh saves the scroll row
     * before expanding so the list can return to it when the new list is bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean     handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls the track the service plays to the top of the list
                if (isPlayingThisPlaylist() && this.audioService.hasCurrentTrack()) {
                    // An offset of 0 puts the current row flush with the top of the list.
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Share text: with a current service track, the now-playing text unless it is empty or
            // the no_track string, plus the track's web uri if it has one. Example: title "Song"
            // with a web uri gives the listening_to text for "Song", a space, then the uri.
            case R.id.share:
                String  listeningTo = "";
                if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
                    String              title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem    item1 = this.audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasWebUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item1.uri;
                    }
                } else {
                    // Without a service track, the list's current item is formatted by
                    // getListeningToText, if the list has one.
                    if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        AudioItem    currentItem = this.playlist.getCurrentItem();
                        listeningTo = getListeningToText(currentItem);
                    }
                }
                // Falls back to the app name when nothing else produced text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getName(this, this.defaultColor));
                }
                Intent  intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Formats a track as its title with composer, artist and album in parentheses, comma
     * separated, followed by its web uri if any; a track without a title falls back to its uri.
     * The result passes through the listening_to format in every case, even for a null item.
     * Example: title "Intro", artist "X", album "Y", no composer gives "Intro (X, Y)" before
     * formatting.
     */
    private String getListeningToText(AudioItem item1) {
        String  listeningTo = "";
        if (item1 != null) {
            // item title
            String title = item1.title;
            if ((title != null) && (title.length() > 0)) {
                // Add composer, artist and album info
                String  composer = item1.composer;
                String  artist = item1.artist;
                String  album = item1.album;
                boolean hasComposer = (composer != null) && (composer.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtistOrAlbum = hasComposer || hasArtist || hasAlbum;

                if (hasArtistOrAlbum) {
                    title += " (";
                    if (hasComposer) {
                        title += composer;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasAlbum) {
                        title += album;
                    }
                    title += ")";
                }
                listeningTo = title;

                // url
                if (item1.hasWebUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item1.uri;
                }
            } else {
                title = item1.uri;
                if ((title != null) && (title.length() > 0)) {
                    listeningTo = item1.uri;
                }
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);

        return (listeningTo);
    }

    /**
     * Setting a sound needs mounted external storage.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

            case RingtoneManager.TYPE_RINGTONE:
                return (getString(R.string.ringtone));

            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));

            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));
        }
    }

    /**
     * Checks, in order, external storage, the row index, live streams and, for ringtones only,
     * telephony, with a toast for each refusal. Passing all of them starts SetRingtoneService with
     * the item, the list's asset folder and the sound type.
     */
    private void setAsRingtone(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (this.playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Disallow ringtone if there is no telephony
                if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the set ringtone intent service
                Intent  intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.priverio.dalailmerdu.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.priverio.dalailmerdu.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                intent.putExtra("com.priverio.dalailmerdu.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /***
     * Play the clicked track.
     * @param position Selected recycler view item.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position means no row; any other goes to updateTrackDisplay, which plays that
        // row through the service.
        if (position < 0) {
            return;
        }
        updateTrackDisplay(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /***
     * Create the context menu. Don't call the default super implementation. Only adds to the context menu.
     * @param menu Menu for context.
     * @param position Selected recycler view item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id names the action, so
        // onContextItemSelected can recover both.
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem    audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; the notification and alarm entries do not.
        if (this.allowRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.allowNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.allowAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The playback actions follow the entry's status; the download actions apply only to
        // downloadable tracks that are not live streams.
        if (audioItem != null) {
            // Without a bound cache service, status and position come from CacheItem.empty().
            CacheItem cacheItem = (this.audioCacheService != null) ? this.audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
            CacheItem.Status status = cacheItem.status;
            boolean playing = (status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING);
            boolean paused = (status == CacheItem.Status.PAUSED);
            // While the service is on this list its own state decides, as the pause and stop
            // actions check; the entries' states are synced only now and then.
            if (isPlayingThisPlaylist()) {
                boolean current = this.playlist.isCurrentIndex(position);
                playing = current && this.audioService.isPlaying();
                paused = current && this.audioService.isPaused();
            }

            // Resulting entries: paused gives Resume, Stop and Reset; playing gives Pause, Stop
            // and Reset; idle gives Play, plus Reset when the entry is STOPPED or holds a saved
            // position above 0.
            if (paused) {
                menu.add(CONTEXT_TRACK_PLAY_NOTIFICATION, position, 0, R.string.audio_context_menu_resume);
            } else if (!playing) {
                menu.add(CONTEXT_TRACK_PLAY_HERE, position, 0, R.string.audio_context_menu_play);
            }
            if (playing) {
                menu.add(CONTEXT_TRACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (playing || paused) {
                menu.add(CONTEXT_TRACK_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (playing || paused || (status == CacheItem.Status.STOPPED) || (cacheItem.position > 0)) {
                menu.add(CONTEXT_TRACK_RESET, position, 0, R.string.audio_context_menu_reset);
            }

            // Download choices: Cancel while queued or downloading (only with the cache service
            // bound), Delete once in use or downloaded, otherwise Download and Queue.
            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                    if (this.audioCacheService != null) {
                        menu.add(CONTEXT_TRACK_CANCEL, position, 0, R.string.audio_context_menu_cancel);
                    }
                } else if (cacheItem.inUse || (status == CacheItem.Status.DOWNLOADED)) {
                    menu.add(CONTEXT_TRACK_DELETE, position, 0, R.string.audio_context_menu_delete);
                } else {
                    menu.add(CONTEXT_TRACK_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_TRACK_QUEUE, position, 0, R.string.audio_context_menu_queue);
                }
            }
        }
    }

    /**
     * The item id is the row set when the menu was built, and the group id picks the action below;
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the selected recycler view position
        int     position = item.getItemId();

        // Context menu cancelled
        if (position == -1) {
            return (super.onContextItemSelected(item));
        }

        AudioItem audioItem = null;

        Intent          intent = null;
        switch (item.getGroupId()) {
            // pendingItem is set before showDialog because preparing dialog 3 reads it to start
            // the fetch.
            case 6:  // Track info
                if (this.playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm share one chain: settings write access comes first,
            // through the system screen when missing, then the storage permission, and only then
            // setAsRingtone.
            case 1:  // Ringtone
                if (this.allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 2:  // Notification
                if (this.allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case 3:  // Alarm
                if (this.allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            case 4:  // Share
                if (this.allowShare) {
                    if (this.playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getListeningToText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, this.defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play: the service PLAY intent for this row is wrapped in a
            // PendingIntent fired when the download finishes. It carries the playlist id, the
            // manager's action prefix and a second PendingIntent that asks the manager to load the
            // saved playlist file. Each PendingIntent gets its own RequestCodes.next code so they
            // stay distinct.
            case CONTEXT_TRACK_DOWNLOAD:
                if (this.playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        int     requestCode = RequestCodes.next();

                        // Intent to play the track once it is downloaded
                        Playlist        p = this.playlist;
                        String              title = audioItem.title;
                        intent = new Intent("com.priverio.dalailmerdu.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.priverio.dalailmerdu.extra.TRACK_INDEX", position);
                        intent.putExtra("com.priverio.dalailmerdu.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.priverio.dalailmerdu.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.priverio.dalailmerdu.extra.PLAYLIST_MANAGER_PREFIX", Audio627925_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.priverio.dalailmerdu.extra.TITLE", title);
                        }

                        // Pending intent for the playlist manager to load the playlist
                        Intent  loadIntent = Audio627925_PlaylistManager.createLoadIntent(this, "Audio627925_playlist.json");
                        intent.putExtra("com.priverio.dalailmerdu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent   notifyIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (notifyIntent != null) {
                            // Intent will be executed when the file is downloaded
                            if (this.audioCacheService != null) {
                                // A bound cache service takes the call directly; otherwise the
                                // DOWNLOAD action with the same autoplay intent goes to the
                                // service through startService.
                                this.audioCacheService.download(audioItem.uri, false, true, notifyIntent);
                            } else {
                                // Initiate the download
                                intent = new Intent("com.priverio.dalailmerdu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.priverio.dalailmerdu.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.priverio.dalailmerdu.extra.AUTOPLAY", true);
                                intent.putExtra("com.priverio.dalailmerdu.extra.AUTOPLAY_INTENT", notifyIntent);
                                startService(intent);
                            }

                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queue is the same download without autoplay: the bound service's requestDownload, or
            // the DOWNLOAD action with AUTOPLAY false.
            case CONTEXT_TRACK_QUEUE:
                if (this.playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            // Initiate the download
                            intent = new Intent("com.priverio.dalailmerdu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.priverio.dalailmerdu.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.priverio.dalailmerdu.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_TRACK_CANCEL:
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and Resume both go through updateTrackDisplay with this row.
            case CONTEXT_TRACK_PLAY_HERE:
                updateTrackDisplay(position);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_TRACK_PLAY_NOTIFICATION:
                updateTrackDisplay(position);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and Stop act only when the service is on this list and this row is its current
            // track; other rows are ignored.
            case CONTEXT_TRACK_PAUSE:
                if ((this.audioService != null) && (this.playlist != null)) {
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setContinuePlaying(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_TRACK_STOP:
                if ((this.audioService != null) && (this.playlist != null)) {
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setContinuePlaying(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Reset rewinds the service's current track on this list to 0 and clears its saved
            // position; for another row only the saved position keyed by getItemKey is cleared,
            // which needs the cache service. Rows are redrawn only when one of these happened.
            case CONTEXT_TRACK_RESET:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean handled = false;
                    // Rewind the audio service if playing the track
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setContinuePlaying(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemKey(position), 0);
                        }
                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getItemKey(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the bound cache service, or to its DELETE action when unbound.
            case CONTEXT_TRACK_DELETE:
                if (this.playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Delete cache file
                            intent = new Intent("com.priverio.dalailmerdu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.priverio.dalailmerdu.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return (super.onContextItemSelected(item));
        }   // end switch

        return (true);
    }

    /**
     * Stores the request so it survives the asynchronous paths. Granted storage runs the sound
     * action at once and clears the request. Otherwise a rationale dialog asks first, with OK
     * requesting the permission and Cancel or dismissal clearing the request, or the system is
     * asked directly; the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int item) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestItem = item;

        // Check if the Storage permission has already been granted
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Check if a message should be shown before requesting the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(
                                                Audio627925.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestItem = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                            }
                        });
                return;
            }

            // No explanation needed, request the permission
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestItem = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /***
     * Handle the result of the storage permission request.
     * @param requestCode The permission request code passed to the Activity.requestPermissions method.
     * @param permissions One or more permissions that were requested
     * @param grantResults The status of each permission that was requested
     */
    @Override
    public void onRequestPermissionsResult(
                    int requestCode,
                    String permissions[],
                    int[] grantResults) {

        // The result carries only the code, so the row comes from permissionRequestItem. A denial
        // does nothing, and every outcome clears the stored request.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Let the superclass handle any other codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionRequestItem = -1;
    }

    /**
     * Asks first, then opens the system screen for this package's write-settings access; the
     * return arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the
     * storage permission if access was granted.
     */
    private void requestSettingsPermission(int requestCode, int item) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestItem = item;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Show manage write settings dialog
                            Intent  intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.priverio.dalailmerdu"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio627925.this.permissionRequestCode = -1;
                            Audio627925.this.permissionRequestItem = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio627925.this.permissionRequestCode = -1;
                    Audio627925.this.permissionRequestItem = -1;
                }
            });
    }

    /**
     * Before API 23 write access needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return (false);
            }
        }
        return (true);
    }

    //=========================================================================================
    // Expand playlist

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays. A playlist built
        // without addTracks carries the asset folder and modes through the manager's static slot,
        // the resource ids travel as extras, and the manager is told to save the result under the
        // same file name that loadPlaylist reads.
        Intent intent = new Intent("com.priverio.dalailmerdu.Audio627925.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627925_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.assetFolder = "Audio627925/playlist_0";

        expander.playMode = Playlist.PlayMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.senderTag = getClass().getName();

        Audio627925_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627925_track_files);
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627925_track_titles);
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627925_track_descriptions);
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627925_track_types);
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", "Audio627925_playlist.json");

        // Save the playlist when the expander intent service finishes
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        setRefreshPending();
    }

    /**
     * Binds the current playlist to the recycler view, creating the adapter on first use, then
     * restores the saved scroll row, reruns the cache sync and starts a pending auto play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio627925));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        // A sync started before the playlist arrived found nothing to do.
        if (this.cacheBound && (this.playlist != null)) {
            syncCache();
        }

        // Start a pending auto play
        if ((this.playlist != null) && (this.audioService != null)) {
            // Auto play starts only when the service is stopped, or paused on another list; a
            // track paused on this list is not replaced. The request is cleared either way.
            // Example: a service paused on this list with autoPlayTrack 4 leaves row 4 unplayed
            // and the field at -1.
            if (this.autoPlayTrack >= 0) {
                boolean setActiveTrack = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !setActiveTrack)) {
                    updateTrackDisplay(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean setActiveTrack = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !setActiveTrack)) {
                    updateTrackDisplay(0);
                }
            }
            this.autoPlayPending = false;
        }
   }

    /**
     * An AsyncTask instance can run only once, so each sync needs a new one; cancelling the old
     * one first keeps a single pass writing to the cache entries.
     */
    private void syncCache() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Marks the row current, then, if the adapter has an item there and the service is known,
     * gives the service this list and sends the play action with the row index. If the connection
     * had dropped, the same intent binds again and the controls are refreshed on reconnect;
     * otherwise they are refreshed now.
     */
    private void updateTrackDisplay(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Set/reset the current track and play-mode
        AudioListAdapter    adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem                audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setContinuePlaying(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.priverio.dalailmerdu.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces updateControls to rewrite the title for the new track.
            this.trackTitleView = null;

            // Bind to the music service
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Applies the mode to the service and the screen's list, repaints the icon, stores it under
     * REPEAT_MODE with a synchronous commit, and shows the toast when one is given; menu choices
     * pass null to skip it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the current repeat mode
        SharedPreferences   prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The screen's list is shuffled first: when the service holds the same object, hasSameOrder
     * then matches and it is not shuffled a second time, while a service on a differently ordered
     * list is shuffled on its own. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Update the playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Update the audio service playlist
        Playlist        servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the audio service playlist only if it doesn't match the activity playlist
                if ((this.playlist == null) || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the current shuffle mode
        SharedPreferences   prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The saved preference wins. getSavedRepeatMode falls back to OFF when nothing is stored, so
     * the playlist and then the service are consulted only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode     repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode     shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * valueOf throws if the stored text is not the name of a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode     mode = null;
        SharedPreferences   prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return (mode);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode     mode = null;
        SharedPreferences   prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return (mode);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        int         index = 0;
        SharedPreferences   prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the list's player state and
     * current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int     index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences   preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor   editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null){
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list travels through the manager's static slot, not the intent, so it must be set before
     * startService.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.priverio.dalailmerdu.Audio627925.PlaylistManager.action.SAVE", null, this, Audio627925_PlaylistManager.class);
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", "Audio627925_playlist.json");
        Audio627925_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /***
     * Give the audio service the new playlist, keeping its current track and player state.
     * @param newPlaylist The playlist that replaces the activity playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist    servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds this very object nothing needs matching. A
                // different list leaves the service on it untouched. For the same list, the
                // service's index is kept when the item there is the service's current item;
                // otherwise that item is searched in the new list, first as an item, then by uri.
                // Example: index -1 and a current item found by uri at row 2 makes row 2 current.
                if (!servicePlaylist.isIdentical((Object) this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state before the service is handed it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return ((this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                    new File(this.audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * True whenever the service holds this screen's list, whatever its player state; false while
     * audioService or the playlist is null.
     */
    private boolean isPlayingThisPlaylist() {
        return ((this.audioService != null) && (this.playlist != null) && this.playlist.isSameList(this.audioService.getPlaylist()));
    }

    /**
     * Pause shows only when asked and the service is on this list; play shows otherwise, so after
     * each call one of the two is visible.
     */
    private void setPlayButtonsVisible(boolean visible) {
        // Play and pause buttons
        boolean showPause = false;
        if (visible) {
            showPause = isPlayingThisPlaylist();
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty text shows nothing; the toast is created once and reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(Audio627925.this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the latest title.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Sequential resets the shuffle icon and tints it with the secondary color; shuffle only
     * switches the tint to the primary color. Unknown modes draw as sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off and unknown modes show the plain repeat icon in the secondary color; one track shows the
     * repeat-one icon and all tracks the plain icon, both ending in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatValue) {
        ImageView   repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable icon;
            switch (repeatValue) {
                default:
                case OFF:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    int  accentColor = DisplayUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentColor);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Collects fetched info into the trackInfo fields and, on the handler, closes the progress
     * dialog and shows dialog 2. The task and pending item are cleared first so a later save does
     * not restart the fetch. A stream gets a status text: online when status is not 0, then
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem audioItem, final ResolvedTrack track) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if ((track != null) && (track != ResolvedTrack.empty())) {
                        String          CR = System.getProperty("line.separator");

                        // Track
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + CR + CR + track.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Status
                        trackInfoShoutcast = !track.isStream() ? "" : getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CR +
                                                getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + CR +
                                                getString(R.string.metadata_peak_listeners, track.peakListeners) + CR +
                                                getString(R.string.metadata_max_listeners, track.maxListeners) + CR +
                                                getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's own tags; without them their
                    // dialog sections stay hidden.
                    trackInfoArtist = (track != null) ? track.artist : "";
                    trackInfoAlbum = (track != null) ? track.album : "";
                    trackInfoYear = (track != null) ? track.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Only a null result for a live stream is remembered; an empty result does not
                    // block a later fetch.
                    if ((track == null) && audioItem.trackType.isLiveStream()) {
                        // A stream whose status page failed is not asked again.
                        lastBad7Html = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * A null uri never counts as new; any other uri is new unless it equals lastBad7Html.
     */
    private boolean isNewTrackInfo(String uri) {
        return ((uri != null) && !uri.equals(this.lastBad7Html));
    }

    /**
     * Managed dialogs: onCreateDialog builds each once, and onPrepareDialog fills or starts it
     * each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch; with no task running the
                // cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(Audio627925.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel end showingTrackInfo, so the saved state stops reporting an
                // open dialog.
                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2: the title falls back to the track_has_no_title string; each of artist, album,
        // year, stream status and description shows its heading, line and text only when it has
        // text, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                // Title
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View    artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View    artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                View    albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View    albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                View    yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View    yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // SHOUTcast
                View    shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View    shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                View    descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View    descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // with the state or 0 for fresh info.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Dialog 3 starts the fetch each time it is prepared, including after recreation. The
            // source is chosen in order: a MediaLoader listener if newMediaLoadListener gives one,
            // ShoutcastInfoTask for a live stream not marked in lastBad7Html (empty info if it
            // is), AssetInfoTask for an asset, and UrlInfoTask otherwise.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A dialog restored after a recreation asks before the playlist is loaded again;
                // the folder is then this screen's own, as in expandPlaylist.
                String  assetFolder = (this.playlist != null) ? this.playlist.assetFolder : "Audio627925/playlist_0";
                MediaLoader.MediaLoadListener mediaLoadListener = newMediaLoadListener(item);
                if (mediaLoadListener != null) {
                    this.metadataTask = new MediaLoader(this, assetFolder, mediaLoadListener).execute(item);
                    return;
                }
                if (item.trackType.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onResult(ResolvedTrack track) {
                                showTrackInfo(item, track);
                            }
                        });
                        this.metadataTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ResolvedTrack.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(ResolvedTrack track) {
                        showTrackInfo(item, track);
                    }
                };
                if (item.isAsset()) {
                    // asset folder uri
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.metadataTask = task;
                    try {
                        String  uri = item.uri;
                        String  folder = assetFolder;
                        // Example: folder "Audio627925/playlist_0" and uri "a.mp3" open
                        // "Audio627925/playlist_0/a.mp3"; a null or empty folder opens the uri as
                        // it is.
                        String  path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        this.metadataTask = null;
                        this.pendingItem = null;

                        // Show the track info without metadata
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // http uri
                UrlInfoTask task = new UrlInfoTask(listener);
                this.metadataTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // Nothing to get info for
            if (this.handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is closed
                // once this call returns.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Returning from the write-settings screen: granted access continues with the storage
     * permission for the stored request, and refusal drops the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((this.permissionRequestCode != -1) && (this.permissionRequestItem != -1)) {
                    requestStoragePermission(this.permissionRequestCode, this.permissionRequestItem);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Re-finds the seek bar on every call. With the service on this list it enables the bar, sets
     * its maximum to the duration, rewrites the title only when the title view is not yet found or
     * the status text is missing or the placeholder, shows position and duration (-1 reads as
     * 0:00), posts the progress updater while playing and attaches the seek listener. Otherwise
     * every control returns to its idle look and the rows are redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    int     max = this.audioService.getDuration();
                    this.seekBar.setMax(max);

                    if ((this.trackTitleView == null) || (this.statusText == null) || this.statusText.equals(getString(R.string.no_track))) {
                        String  title = this.audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int     progress = this.audioService.getPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    progress = this.audioService.getDuration();
                    if (progress != -1) {
                        setTotalTimeText(TimeFormat.format(progress));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Update the seek progress every second
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // Just reset the seek bar
                    this.seekBar.setProgress(0);
                }

                // Attach the seek bar changed listener
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service plays this
                                // list; the clock follows the drag in both cases.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        // Seek to a given position when the user changes the progress
                                        audioService.seekTo(progress);
                                    }

                                    // Update current time text view
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Paused or stopped shows the play button.
                setPlayButtonsVisible(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTimer();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager loads the saved playlist file with expireAfterMillis as its maximum age extra
     * and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expireAfterMillis) {
        Intent intent = new Intent("com.priverio.dalailmerdu.Audio627925.PlaylistManager.action.LOAD", null, this, Audio627925_PlaylistManager.class);
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", "Audio627925_playlist.json");
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAfterMillis);
        startService(intent);
    }

    // Stop blinking the current time and keep it visible
    private void hideTrackTimer() {
        // Does nothing until currentTimeView has been found, since the view must be made visible
        // once the blink stops.
        if ((this.timerHelper != null) && (this.currentTimeView != null)) {
            this.timerHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the once-a-second progress updates and the pause blink.
     */
    void quitProgressHandlers() {
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        hideTrackTimer();
    }

    /**
     * Restarts the progress updates while playing, and the blink while paused.
     */
    void resumeProgressHandlers() {
        updateControls();
        // updateControls restarts the progress posts; the blink is started here because
        // updateControls leaves it off.
        if (isPlayingThisPlaylist() && this.audioService.isPaused() && (this.timerHelper != null)) {
            this.timerHelper.start();
        }
    }

    /**
     * A screen of its own name answers with its family's listener, and dialog 3 loads the item's
     * tags through MediaLoader; this screen answers null and uses its own tasks.
     */
    MediaLoader.MediaLoadListener newMediaLoadListener(AudioItem item) {
        return (null);
    }

    /**
     * For a screen of its own name, once MediaLoader is done: posts its track-info listener with
     * the tags, its item-only runnable for a track without tags, its toast runnable when loading
     * failed (a null result).
     */
    void postTrackInfo(final MediaResult result, final TrackInfoListener listener, Runnable itemOnly, Runnable unable) {
        // The task and pending item are cleared before posting, as in showTrackInfo, so a later
        // save no longer restarts the fetch.
        this.metadataTask = null;
        this.pendingItem = null;
        if (result == null) {
            this.handler.post(unable);
        } else if (result.trackInfo == null) {
            this.handler.post(itemOnly);
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTrackInfo(result.trackInfo);
                }
            });
        }
    }

    /**
     * Puts a screen's own track fields where dialog 2 shows them, opening it at the top.
     */
    void setTrackInfo(String title, String artist, String album, String year, String description) {
        this.trackInfoTitle = title;
        this.trackInfoArtist = artist;
        this.trackInfoAlbum = album;
        this.trackInfoYear = year;
        // These tracks show no stream status section.
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = description;
        this.trackInfoScrollY = 0;
    }

    /**
     * With the menu item present the refresh indicator expands now; otherwise the request is
     * remembered and onCreateOptionsMenu applies it.
     */
    private void setRefreshPending() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and drops any remembered request.
     */
    private void clearRefreshPending() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }
}
