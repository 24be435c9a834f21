/*
 * Drives the Audio627925 screen as a person would, by tapping rows and clicking buttons and menu
 * items, and checks the AudioService state, the on-screen controls and the cache that follow.
 * Every helper that acts also calls host.settle, so started intents, service workers, background
 * tasks and the main looper have all run before the next assertion. listen moves the main looper's
 * clock forward first, which is how playback time passes in these tests. setUp builds a fresh
 * Host, clearing static state left by earlier tests, and registers the four asset tracks with the
 * MediaPlayer shadow. service() reads whichever AudioService the host is running now, so it is
 * null once the host has destroyed it.
 */
package com.priverio.dalailmerdu;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as a person drives it from the screen, with Robolectric's MediaPlayer answering from
 * the asset tracks registered here (two seconds each).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Context.class, qualifiers = "w360dp-h800dp")
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Audio627925 screen;
    private ActivityController<Audio627925> controller;

    @Before
    public void setUp() throws IOException {
        // Built per test so each one starts from cleared static state.
        host = new Host();
        for (String track : new String[] { "morning", "noon", "evening", "night" }) {
            // Two seconds long with no preparation delay; tests that need a slow prepare or an
            // error register the same source again, which replaces this entry.
            ShadowMediaPlayer.addMediaInfo(asset(track), new MediaInfo(2000, 0));
        }
    }

    private DataSource asset(String track) throws IOException {
        // The shadow answers only for a data source equal to this key, so it is built from the
        // asset's file descriptor under the playlist_0 folder.
        return DataSource.toDataSource(app.getAssets().openFd("Audio627925/playlist_0/" + track + ".wav"));
    }

    private Audio627925 open(Intent intent) {
        // setup takes the activity through create, start, resume and visible; settle then lets the
        // service the screen starts or binds come up.
        controller = Robolectric.buildActivity(Audio627925.class, intent).setup();
        screen = controller.get();
        host.settle();
        return screen;
    }

    private Audio627925 open() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    private void tap(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void listen(long millis) {
        // idleFor advances the main looper's clock, running the delayed posts due in that time,
        // such as progress updates and track completion; settle then runs anything those posts
        // started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String playing() {
        // Checking Playing here makes every title check in the tests also check the state.
        assertEquals(AudioService.State.Playing, service().getState());
        return service().getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysItWithANotification() {
        open();
        tap(0);
        assertEquals("Morning Tone", playing());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Morning Tone", text(R.id.track_title));
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(0).isActivated() && !list.getChildAt(1).isActivated());
        // The registered duration of 2000 ms shows as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // After 1100 ms of play the bar has passed 1000 and the clock reads 0:01.
        listen(1100);
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        // The foreground notification's content intent leads back to this screen, marked with
        // fromNotification.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent tapIntent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio627925.class.getName(), tapIntent.getComponent().getClassName());
        assertTrue(tapIntent.getBooleanExtra("fromNotification", false));

        // Tapped again, the playing row starts over.
        tap(0);
        assertEquals("Morning Tone", playing());
        // Under 100 ms shows the track started over rather than going on from about 1100.
        assertTrue(service().getPosition() < 100);
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        // AutoPlayTrack counts from zero, so 2 is the third row, Evening Tone.
        open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertEquals("Evening Tone", playing());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws IOException {
        open();
        tap(0);
        listen(500);
        // The row's menu follows the playing track.
        assertEquals(Arrays.asList("Pause", "Stop", "Back to the start"), AudioCacheTest.trackActions(screen, 0));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(Arrays.asList("Resume", "Stop", "Back to the start"), AudioCacheTest.trackActions(screen, 0));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Taken while paused, for comparing after a second has passed and after resuming.
        int position = service().getPosition();
        // The current time blinks while paused: hidden 500 ms in, shown again 500 ms later, while
        // the position stays put.
        listen(500);
        assertFalse(shown(R.id.time_current));
        listen(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(position, service().getPosition());

        click(R.id.play);
        assertEquals("Morning Tone", playing());
        int resumed = service().getPosition();
        // Resuming goes on from the paused position, within 100 ms of it.
        assertTrue((resumed >= position) && (resumed < position + 100));
        listen(500);
        assertTrue(shown(R.id.time_current));

        // Paused while it prepares, a track is ready paused.
        ShadowMediaPlayer.addMediaInfo(asset("noon"), new MediaInfo(2000, 800));
        // Noon Tone now takes 800 ms to prepare, so the pause click lands before it is ready; a
        // second later it is prepared but still paused.
        tap(1);
        click(R.id.pause);
        listen(1000);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPrevMoveInPlayOrderAndWrap() {
        open();
        // Play with no current track plays the first.
        click(R.id.play);
        assertEquals("Morning Tone", playing());
        click(R.id.next);
        assertEquals("Noon Tone", playing());
        // From Noon Tone, two steps back pass Morning Tone and wrap to the last row, Night Tone.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Night Tone", playing());
        // A manual move wraps whatever the repeat mode.
        click(R.id.next);
        assertEquals("Morning Tone", playing());

        // Shuffled, next visits every track once from the current one, and prev steps back.
        click(R.id.indicator_shuffle);
        // Four steps from Morning Tone give four different tracks, the fourth being Morning Tone
        // again, so the current track closes the shuffled round.
        List<String> visited = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            click(R.id.next);
            visited.add(playing());
        }
        assertEquals(4, new HashSet<>(visited).size());
        assertEquals("Morning Tone", visited.get(3));
        click(R.id.prev);
        // One step back returns to the third track visited.
        assertEquals(visited.get(2), playing());
    }

    @Test
    public void aTracksEndAdvancesOrStopsByTheRepeatMode() {
        open();
        // A stopped track goes on where it stopped; one played to its end starts over.
        tap(2);
        // Stopped at about 1000 ms, Evening Tone keeps that position in the cache item named by
        // its file.
        listen(1000);
        menu(R.id.stop);
        assertTrue(host.service(AudioCacheService.class).getCacheItem("evening.wav").position >= 1000);
        tap(2);
        // Evening Tone resumes near 1000, ends at 2000, and play moves on to Night Tone; the next
        // 2100 ms end Night Tone with repeat off, so the service stops.
        listen(2100);
        assertEquals("Night Tone", playing());
        listen(2100);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
        // Played to its end, Evening Tone's kept position is back to 0.
        assertEquals(0, host.service(AudioCacheService.class).getCacheItem("evening.wav").position);

        // The first click sets repeat to the current track, so Night Tone ending starts Night Tone
        // over, its position under 2000.
        click(R.id.indicator_repeat);
        tap(3);
        listen(2100);
        assertEquals("Night Tone", playing());
        assertTrue(service().getPosition() < 2000);
        // Moved by hand, the list moves on under this mode too.
        click(R.id.next);
        assertEquals("Morning Tone", playing());
        click(R.id.prev);
        assertEquals("Night Tone", playing());

        // The second click repeats all tracks, so Night Tone ending wraps to Morning Tone.
        click(R.id.indicator_repeat);
        listen(2100);
        assertEquals("Morning Tone", playing());
    }

    @Test
    public void aLiveStreamKeepsNoPosition() throws IOException {
        String radio = "http://127.0.0.1/radio";
        // A single-track list with the live_stream type, written under the same file name as the
        // other tests' playlists so the screen opens on it.
        Playlist list = new Playlist.PlaylistExpander(Audio627925.class.getName(), "Radio")
                .addTracks(new String[] { radio }, new String[] { "Radio" }, null, new String[] { "live_stream" }).build();
        new Playlist.PlaylistFile(list).write(app, "Audio627925_playlist.json");
        // Registered as a 60-second stream, keyed by the uri itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio), new MediaInfo(60000, 0));
        open();
        tap(0);
        listen(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        // After a second of play, pausing still leaves the stream's cached position at 0.
        assertEquals(0, host.service(AudioCacheService.class).getCacheItem(radio).position);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag would call it; the service seeks to 1500 and the
        // bar and clock follow, 1500 ms reading 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals(1500, service().getPosition());
        assertEquals(1500, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void stopResetsTheControls() {
        open();
        tap(1);
        listen(1100);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void aStoppedTracksPositionOutlivesTheProcess() {
        open();
        tap(0);
        listen(1000);
        click(R.id.pause);
        // Taken while paused, so the position stored at the stop equals it.
        int position = service().getPosition();
        menu(R.id.stop);
        controller.pause().stop().destroy();
        // With the screen destroyed, settle lets the host destroy the services that are neither
        // started nor bound.
        host.settle();

        // A new Host clears the cache registry and the running service, as a new process would, so
        // only stored data can bring the position back.
        host = new Host();
        open();
        tap(0);
        // The track resumes within 100 ms of where it stopped.
        assertTrue((service().getPosition() >= position) && (service().getPosition() < position + 100));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void goToCurrentTrackScrollsToThePlayingRow() {
        // The 400dp-high screen lays out fewer than all four rows.
        open();
        LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        tap(0);
        // A step back from the first row wraps to Night Tone, the last row, which starts out of
        // view.
        click(R.id.prev);
        assertEquals("Night Tone", playing());
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 3);
        menu(R.id.goto_current_track);
        // The 100 ms let the scroll finish before the visible rows are read.
        listen(100);
        assertEquals(3, rows.findLastCompletelyVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());

        menu(R.id.stop);
        // With nothing playing, the menu item shows a toast instead of scrolling.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnplayableTrackShowsItsError() throws IOException {
        // Noon Tone fails as soon as its source is set; Evening Tone plays and then fails 500 ms
        // in.
        ShadowMediaPlayer.addException(asset("noon"), new IOException("unreadable"));
        MediaInfo broken = new MediaInfo(2000, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(asset("evening"), broken);
        open();

        tap(1);
        // A failing source stops the service at once, and the title names the track.
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to play Noon Tone", text(R.id.track_title));

        tap(2);
        assertEquals("Evening Tone", playing());
        // 600 ms is past the error scheduled at 500.
        listen(600);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to play Evening Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shareCarriesThePlayingTrackTheCurrentRowOrTheAppName() {
        open();
        // With no track yet, the share text names the app; after a stop it keeps naming the last
        // track.
        assertEquals("Listening to Audio Player", share());
        tap(0);
        assertEquals("Listening to Morning Tone", share());
        menu(R.id.stop);
        assertEquals("Listening to Morning Tone", share());
    }

    private String share() {
        menu(R.id.share);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesForEveryScreen() {
        open();
        // Each click on repeat moves through current track, then all tracks, and the toast and
        // icon follow.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        // Another screen shows the same modes in its menu.
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the menu's checked states are read again from the service.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.repeat_mode_off);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    /**
     * The download-autoplay path: a PLAY of a list the service does not hold waits for its
     * playlist manager to load it; a loaded copy of the playing list keeps the playing track (a copy
     * without it is left aside); a list the manager cannot load is reported.
     */
    @Test
    public void aListTheServiceLacksIsLoadedByItsManagerThenPlayed() throws IOException {
        // Collects the message of every error broadcast the service sends.
        List<String> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.priverio.dalailmerdu.extra.ERROR_MESSAGE"));
            }
        };
        IntentFilter filter = new IntentFilter("com.priverio.dalailmerdu.broadcast.ERROR");
        // The default category is added so a broadcast that carries it still matches this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The file holds Morning and Noon; the PLAY for index 1 reaches a service without this
        // list, which loads it through the pending load intent and then plays Noon Tone.
        save("morning.wav", "noon.wav");
        app.startService(playIntent(1));
        host.settle();
        assertEquals("Noon Tone", playing());
        Playlist played = service().getPlaylist();
        assertEquals(Audio627925.class.getName(), played.id);
        listen(500);

        // In this copy Noon Tone is first; loading it swaps in the new list object with index 0
        // current and Noon Tone still playing from at least 500.
        save("noon.wav", "morning.wav");
        app.startService(Audio627925_PlaylistManager.createLoadIntent(app, "Audio627925_playlist.json"));
        host.settle();
        assertNotSame(played, service().getPlaylist());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals("Noon Tone", playing());
        assertTrue(service().getPosition() >= 500);
        // A copy without the playing track is left aside.
        Playlist kept = service().getPlaylist();
        // This copy lacks Noon Tone, so the service keeps the list it has.
        save("morning.wav", "evening.wav");
        app.startService(Audio627925_PlaylistManager.createLoadIntent(app, "Audio627925_playlist.json"));
        host.settle();
        assertSame(kept, service().getPlaylist());

        app.startService(new Intent(service().getStopAction(), null, app, AudioService.class));
        host.settle();
        // delete returns true only when the file was there, confirming the next load has nothing
        // to read.
        assertTrue(app.getFileStreamPath("Audio627925_playlist.json").delete());
        app.startService(playIntent(1));
        host.settle();
        // The failed load leaves the service stopped, so the host has destroyed it, and exactly
        // one error names the track.
        assertNull(service());
        assertEquals(Arrays.asList("Unable to play Noon Tone"), errors);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void save(String... files) throws IOException {
        List<AudioItem> items = new ArrayList<>();
        for (String file : files) {
            // The title is the file name up to its dot with the first letter raised, plus Tone:
            // "noon.wav" gives "Noon Tone".
            String name = file.substring(0, 1).toUpperCase() + file.substring(1, file.indexOf('.'));
            items.add(new AudioItem(file, name + " Tone", "", AudioItem.TrackType.FILE));
        }
        Playlist playlist = new Playlist(Audio627925.class.getName(), "Audio Tracks", items);
        // The asset folder is where setUp's registered sources live, so the listed files resolve
        // to that media.
        playlist.assetFolder = "Audio627925/playlist_0";
        new Playlist.PlaylistFile(playlist).write(app, "Audio627925_playlist.json");
    }

    /**
     * The intent the screen has the download cache start once a track is downloaded.
     */
    private Intent playIntent(int track) {
        // Every extra key shares this prefix.
        String extra = "com.priverio.dalailmerdu.extra.";
        // The service is given this load intent wrapped in an immutable PendingIntent, to send
        // when it lacks the list named by PLAYLIST_ID.
        Intent load = Audio627925_PlaylistManager.createLoadIntent(app, "Audio627925_playlist.json");
        return new Intent("com.priverio.dalailmerdu.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", track)
                .putExtra(extra + "PLAYLIST_ID", Audio627925.class.getName())
                .putExtra(extra + "PLAYLIST_MANAGER_PREFIX", Audio627925_PlaylistManager.getActionPrefix())
                .putExtra(extra + "TITLE", "Noon Tone")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    }
}
