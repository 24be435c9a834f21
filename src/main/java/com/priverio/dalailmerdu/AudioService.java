package com.priverio.dalailmerdu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The playback service of the audio screens, bound by a screen with ServiceBinder and started
 * with the action to carry out. It plays the current track of its playlist with MediaPlayer (an
 * asset track from the playlist's asset folder, any other by its uri), moves through the list by
 * its shuffle and repeat modes, keeps a foreground notification while it has a track, and reports
 * its state, track, position and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.priverio.dalailmerdu.audio.action.";
    private static final String BROADCAST_PREFIX = "com.priverio.dalailmerdu.broadcast.";
    private static final String EXTRA_PREFIX = "com.priverio.dalailmerdu.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers reach; used on the main thread only. */
    private static AudioService running;

    /** Where the next track starts, in milliseconds. */
    public int startPosition;

    private Playlist playlist;
    private State state = State.Stopped;
    /** When set, a PLAY of the track that is already playing carries on instead of starting it over. */
    private boolean continuePlaying;
    /** A pause asked for while the track is still preparing. */
    private boolean pauseWhenPrepared;
    private int playerType;
    private MediaPlayer player;
    /** The track the player holds. */
    private AudioItem playerItem;
    private LocalBroadcastManager broadcastManager;
    /** The player's track comes over the network, not from a file of the download cache. */
    private boolean streaming;

    /**
     * The download cache: the file of a downloaded track, and where each track left off.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A PLAY of a list the service does not hold waits until a playlist manager has loaded it:
     * the list's id, the track to play and its title.
     */
    private String waitingListId;
    private int waitingTrack;
    private String waitingTitle;

    /** The manager could not load the awaited list. */
    private final BroadcastReceiver notLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            giveUpWaiting();
        }
    };

    /**
     * A playlist manager has loaded a playlist file. Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    /**
     * A playlist manager has expanded a playlist; it hands over the expanded playlist. Called on
     * the manager's worker thread.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    private static void takeOnMainThread(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * Plays the awaited list once it arrives. A new copy of the list the service holds replaces
     * it, with the current track carried over; a copy without that track is left aside, and so is
     * a list with no tracks.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if ((newPlaylist == null) || (newPlaylist.getCount() == 0)) {
            return;
        }
        if (TextUtils.equals(newPlaylist.id, waitingListId)) {
            int track = waitingTrack;
            stopWaiting();
            playlist = newPlaylist;
            play(track);
        } else if (newPlaylist.isSameList(playlist)) {
            AudioItem item = getCurrentItem();
            if (item != null) {
                int index = newPlaylist.indexOfUri(item.uri);
                if (index == -1) {
                    return;
                }
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        stopWaiting();
        releasePlayer();
        unbindService(cacheConnection);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new request replaces one that waits for its list.
        stopWaiting();
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String listId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if ((listId != null) && ((playlist == null) || !listId.equals(playlist.id))) {
                waitForPlaylist(listId, track, intent);
            } else {
                play(track);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                keepPosition(player.getCurrentPosition());
                setState(State.Paused);
            } else if (state == State.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                prepareCurrentTrack();
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                prepareCurrentTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks the list's playlist manager to load it (PLAYLIST_LOAD_INTENT), and hears from the
     * manager named by PLAYLIST_MANAGER_PREFIX when it could not.
     */
    private void waitForPlaylist(String listId, int track, Intent intent) {
        waitingListId = listId;
        waitingTrack = track;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        waitingTitle = (title != null) ? title : "";
        String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(notLoadedReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            giveUpWaiting();
        }
    }

    private void giveUpWaiting() {
        String title = waitingTitle;
        stopWaiting();
        fail(title);
    }

    private void stopWaiting() {
        if (waitingListId != null) {
            waitingListId = null;
            broadcastManager.unregisterReceiver(notLoadedReceiver);
        }
    }

    /**
     * Plays a track of the list; without a valid index, the current track or else the first in
     * play order. A paused track that is asked for again resumes.
     */
    private void play(int track) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(track)) {
            playlist.setCurrentIndex(track);
        } else if ((playlist.getCurrentIndex() == -1) && !playlist.next(Playlist.AdvanceMode.MANUAL)) {
            return;
        }
        if ((playerItem != null) && playerItem.isSameTrack(playlist.getCurrentItem())) {
            // A play asked for after a pause while the track was preparing undoes that pause.
            pauseWhenPrepared = false;
            boolean paused = (state == State.Paused);
            if (!paused && continuePlaying) {
                return;
            }
            if (!streaming || (cachedFile(playerItem) == null)) {
                if (paused) {
                    player.start();
                    setState(State.Playing);
                } else {
                    // Asked for again, the playing track starts over.
                    seekTo(0);
                }
                return;
            }
            // A track streamed until now and downloaded since is prepared again, from its file:
            // where it is when paused, from the start when it was playing.
            if (!paused) {
                String uri = playerItem.uri;
                releasePlayer();
                cacheService.setPosition(uri, 0);
            }
        }
        prepareCurrentTrack();
    }

    private void prepareCurrentTrack() {
        releasePlayer();
        pauseWhenPrepared = false;
        AudioItem item = playlist.getCurrentItem();
        playerItem = item;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        startForeground(NOTIFICATION_ID, buildNotification());
        String cached = cachedFile(item);
        streaming = (cached == null) && item.hasWebUri();
        try {
            if (cached != null) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                String folder = playlist.assetFolder;
                AssetFileDescriptor file = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        player.setDataSource(file);
                    } else {
                        player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                    }
                } finally {
                    file.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item.title);
        }
    }

    /**
     * The file of a track that the download cache holds, or null.
     */
    private String cachedFile(AudioItem item) {
        if ((cacheService == null) || !cacheService.hasCacheEntry(item.uri)) {
            return null;
        }
        CacheItem cacheItem = cacheService.getCacheItem(item.uri);
        File file = new File(cacheService.getFilePath(item.uri));
        return ((cacheItem.inUse || (cacheItem.status == CacheItem.Status.DOWNLOADED)) && file.exists()) ? file.getPath() : null;
    }

    /**
     * Keeps in the download cache where the player's track left off, so that it starts there next.
     */
    private void keepPosition(int position) {
        // A live stream has no place to go back to.
        if ((cacheService != null) && (playerItem != null) && !playerItem.trackType.isLiveStream()) {
            cacheService.setPosition(playerItem.uri, position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if ((startPosition == 0) && (cacheService != null)) {
            startPosition = cacheService.getCacheItem(playerItem.uri).position;
        }
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(State.Paused);
            return;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the list advances by its repeat mode, or playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track starts from the beginning next time.
        keepPosition(0);
        playerItem = null;
        if ((playlist != null) && (playlist.playMode == Playlist.PlayMode.AUTOMATIC)
                && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            prepareCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(playerItem.title);
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        broadcastNowPlayingText();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops, then tells that the track of that title cannot be played.
     */
    private void fail(String title) {
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            if (isPrepared()) {
                keepPosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        playerItem = null;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    /**
     * Without a track the text is left out, which the screens show as "no track".
     */
    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        if (hasCurrentTrack()) {
            intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        }
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shows the track and its list; a tap opens the screen.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent screen = new Intent(this, Audio627925.class)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlaying(boolean continuePlaying) {
        this.continuePlaying = continuePlaying;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track comes over the network.
     */
    public boolean isStreaming() {
        return (playerItem != null) && streaming;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public boolean hasCurrentTrack() {
        return (state != State.Stopped) && (getCurrentItem() != null);
    }

    public String getNowPlayingText() {
        AudioItem item = hasCurrentTrack() ? getCurrentItem() : null;
        return (item != null) ? item.title : getString(R.string.no_track);
    }

    /**
     * The player's position and duration are known once it has prepared.
     */
    private boolean isPrepared() {
        return (player != null) && ((state == State.Playing) || (state == State.Paused));
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
