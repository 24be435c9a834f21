package com.priverio.dalailmerdu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service of the audio screens, bound by a screen with ServiceBinder and started
 * with the action to carry out.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.priverio.dalailmerdu.audio.action.";

    /** Where the next track starts, in milliseconds. */
    public int startPosition;

    private Playlist playlist;
    private State state = State.Stopped;
    private boolean continuePlaying;

    /**
     * A playlist manager has loaded a playlist file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * A playlist manager has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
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

    public boolean isStreaming() {
        return false;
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

    public int getDuration() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }

    public void seekTo(int position) {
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
