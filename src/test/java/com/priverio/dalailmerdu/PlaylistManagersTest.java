/*
 * Runs the same four scenarios against each of the eight playlist manager services, with one
 * parameterized instance per manager class name. Each instance finds the manager's static helpers
 * by reflection on their signature alone: the action prefix, the current playlist getter and
 * setter, the load-intent builder and the status reader. It drives the service only through
 * intents started on the application. One local receiver, registered for every manager's
 * broadcasts, records what comes back and strips only this manager's prefix. run() then joins
 * those records with the status helper's answer into one string, which each test compares whole.
 */
package com.priverio.dalailmerdu;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the eight playlist managers, each started with its own intents as a screen starts
 * them and run through its own code; its status is read through its own static helper.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.Context.class)
public class PlaylistManagersTest {
    /**
     * The test uses this single extras prefix for all eight managers; only the action prefix
     * differs per manager.
     */
    private static final String EXTRA = "com.priverio.dalailmerdu.PlaylistManager.extra.";
    /**
     * The asset folder whose four tracks the expansion's resource arrays list; seed() puts it on
     * the playlist so EXPAND can find them.
     */
    private static final String FOLDER = "Audio627925/playlist_0";
    /**
     * Arrays.asList gives a fixed-size list, so all() copies it before appending the eighth
     * manager.
     */
    private static final List<Class<?>> SEVEN = Arrays.asList(AudioplayerPlaylistManager.class,
            Audioplayer_1602507172_5a8e928f2d_PlaylistManager.class, Audioplayer_1602507350_98dfc97fd4_PlaylistManager.class,
            Audioplayer_1602507562_e5bf452e52_PlaylistManager.class, Audioplayer_1602512919_6a577019ff_PlaylistManager.class,
            Audioplayer_1602513174_f9183d29dc_PlaylistManager.class, Audioplayer_1602513241_f45d4bed87_PlaylistManager.class);

    /**
     * Each manager is passed by simple name so it shows in the test name; the constructor turns
     * the name back into a class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> manager : all()) {
            managers.add(new Object[] { manager.getSimpleName() });
        }
        return managers;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from setUp and cleared at the start of each run(), so a run reports
     * only the broadcasts of its own intents.
     */
    private final List<String> results = new ArrayList<>();
    private final Class<?> manager;
    /**
     * Returned by the manager's static no-argument String method; job() builds actions from it and
     * the receiver strips it from broadcast names.
     */
    private final String prefix;
    /**
     * The default save file is named after the manager, for example
     * AudioplayerPlaylistManager.json.
     */
    private final String file;
    private Host host;

    public PlaylistManagersTest(String name) throws Exception {
        // Every manager class lives in the test's own package, so the simple name from managers()
        // resolves there.
        manager = Class.forName(getClass().getPackage().getName() + "." + name);
        prefix = (String) helper(manager, String.class).invoke(null);
        file = name + ".json";
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Clears the manager's static current playlist, so each test starts with none and must
        // call seed() to get one.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so the default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> any : all()) {
            // Five broadcasts for each of the eight managers gives 40 actions, so a broadcast from
            // the wrong manager still lands in results, unstripped.
            for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(helper(any, String.class).invoke(null) + "broadcast." + broadcast);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Another manager's broadcast keeps its whole name, and so fails any comparison.
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is
                // recorded as "PLAYLIST_NOT_LOADED STALE"; with no STATUS only the name is kept.
                results.add(intent.getAction().replace(prefix + "broadcast.", "") + ((status != null) ? " " + status : ""));
            }
        }, filter);
    }

    private static List<Class<?>> all() {
        List<Class<?>> all = new ArrayList<>(SEVEN);
        all.add(Audio627925_PlaylistManager.class);
        return all;
    }

    /**
     * The one static method of that form: each manager names its helpers in its own way.
     */
    private static Method helper(Class<?> type, Class<?> returns, Class<?>... parameters) {
        for (Method method : type.getDeclaredMethods()) {
            // Matches on static modifier, exact return type and exact parameter list, skipping
            // synthetic methods; if two declared methods share that shape, whichever
            // getDeclaredMethods lists first wins.
            if (Modifier.isStatic(method.getModifiers()) && (method.getReturnType() == returns)
                    && Arrays.equals(method.getParameterTypes(), parameters) && !method.isSynthetic()) {
                // The helpers need not be public, so access is opened before the method is
                // returned.
                method.setAccessible(true);
                return method;
            }
        }
        // A manager lacking the helper fails the test with its class and return type named.
        throw new AssertionError(type + " has no static " + returns);
    }

    private static PlaylistStatus status(Class<?> type) throws Exception {
        // The application is passed as the ContextWrapper, so the status read is the one the
        // manager keeps for the app.
        return (PlaylistStatus) helper(type, PlaylistStatus.class, ContextWrapper.class).invoke(null, RuntimeEnvironment.getApplication());
    }

    private Playlist current() throws Exception {
        return (Playlist) helper(manager, Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // The static method returning void and taking one Playlist is taken as the setter.
        helper(manager, void.class, Playlist.class).invoke(null, playlist);
    }

    /**
     * The empty playlist a screen hands its manager before an EXPAND, carrying its asset folder.
     */
    private Playlist seed(String folder) throws Exception {
        // The expander built from the app gives a playlist with no tracks; only its asset folder
        // is set, and EXPAND fills it from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetFolder = folder;
        Playlist seed = expander.build();
        // Made current because EXPAND and SAVE act on the manager's current playlist; without one
        // both end in ERROR, as the last test shows.
        setCurrent(seed);
        return seed;
    }

    private Intent job(String action, String fileName) {
        // An explicit intent to the manager class, with an action such as prefix + "action.SAVE"
        // and no data uri.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // fileName may be null, as for CANCEL, or empty, which the tests use to check the no-save
        // and failure paths.
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // With SAVE_AFTER_EXPANDING set, a successful expansion to a named file broadcasts
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return job("EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio627925_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio627925_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio627925_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio627925_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(String fileName) throws Exception {
        // The manager's own static builder, found as the static (Context, String) method returning
        // Intent.
        return (Intent) helper(manager, Intent.class, Context.class, String.class).invoke(null, app, fileName);
    }

    /**
     * Starts the intents as the app does, lets the host deliver them, and tells the broadcasts
     * that came back and the status the manager's helper reads.
     */
    private String run(Intent... intents) throws Exception {
        results.clear();
        for (Intent intent : intents) {
            // Every intent is started before anything is settled, so a CANCEL queues behind the
            // jobs it is meant to end.
            app.startService(intent);
        }
        host.settle();
        // For example, "PLAYLIST_EXPANDED, PLAYLIST_SAVED / SAVED": the broadcasts in arrival
        // order, then the status after the run.
        return String.join(", ", results) + " / " + status(manager);
    }

    private static String tracks(Playlist playlist) {
        // Gives "folder: uri uri ...", for example "Audio627925/playlist_0: morning.wav noon.wav
        // ...", with each uri as the bare file name.
        StringBuilder tracks = new StringBuilder(playlist.assetFolder + ":");
        for (int i = 0; i < playlist.getCount(); i++) {
            tracks.append(" ").append(playlist.getItem(i).uri);
        }
        return tracks.toString();
    }

    private static String settings(Playlist playlist) {
        // String.join writes a null field as "null", so an unset field stays visible in the
        // comparison.
        return String.join(" ", playlist.description, playlist.location, playlist.creator, playlist.info,
                playlist.repeatMode.name(), playlist.shuffleMode.name());
    }

    @Test
    public void anExpandedPlaylistIsSavedAndLoadsBack() throws Exception {
        // Registered in the manifest, or this throws NameNotFoundException.
        app.getPackageManager().getServiceInfo(new ComponentName(app, manager), 0);
        String expanded = FOLDER + ": morning.wav noon.wav evening.wav night.wav";

        Playlist seed = seed(FOLDER);
        seed.description = "D";
        seed.location = "L";
        seed.creator = "C";
        seed.info = "I";
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        seed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The audio service waits for the list to play its second track; the expansion hands it over.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(FOLDER + "/noon.wav")), new MediaInfo(2000, 0));
        // Index 1 is noon.wav once expanded (morning.wav is 0), which is why its media info was
        // registered above.
        app.startService(new Intent("com.priverio.dalailmerdu.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.priverio.dalailmerdu.extra.PLAYLIST_ID", seed.id).putExtra("com.priverio.dalailmerdu.extra.TRACK_INDEX", 1));
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED / SAVED", run(expand(file)));
        assertEquals(expanded, tracks(current()));
        // The audio service holds the very instance the manager made current, not a copy.
        assertSame(current(), host.service(AudioService.class).getPlaylist());
        assertEquals("Noon Tone", host.service(AudioService.class).getCurrentItem().title);
        assertEquals("Night Tone", current().getItem(3).title);
        // The fields set on the seed survive the expansion and are written with it.
        assertEquals("D L C I ALL_TRACKS SHUFFLE", settings(current()));

        // Cleared so that the playlist compared next can only have come from the saved file.
        setCurrent(null);
        assertEquals("PLAYLIST_LOADED / FRESH", run(loadIntent(file)));
        assertEquals(expanded, tracks(current()));
        assertEquals("D L C I ALL_TRACKS SHUFFLE", settings(current()));

        // SAVE writes the current playlist under any given name, not only the one it was loaded
        // from.
        assertEquals("PLAYLIST_SAVED / SAVED", run(job("SAVE", "copy.json")));
        assertTrue(app.getFileStreamPath("copy.json").exists());

        // Each manager keeps to its own broadcasts (checked by the receiver) and its own status.
        for (Class<?> other : all()) {
            if (other != manager) {
                // No other manager's status changed, since each reads its own.
                assertEquals(PlaylistStatus.UNKNOWN, status(other));
            }
        }
    }

    /**
     * Dates the saved file as written at that time.
     */
    private void date(long timestamp) throws Exception {
        File saved = app.getFileStreamPath(file);
        // Reads the saved JSON as UTF-8 and writes it back with only the timestamp field replaced.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Files.write(saved.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aLoadTellsWhyItGotNoPlaylist() throws Exception {
        long now = System.currentTimeMillis();
        seed(FOLDER);
        // Saves first so the file exists for every load below.
        run(job("SAVE", file));

        // Without a maximum age a file is fresh for one day, and one dated later than now is stale;
        // the manager's own load intent takes a file of any age.
        assertEquals("PLAYLIST_LOADED / FRESH", run(job("LOAD", file)));
        // Two days old, past the one-day default.
        date(now - 2 * 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE / STALE", run(job("LOAD", file)));
        assertEquals("PLAYLIST_LOADED / FRESH", run(loadIntent(file)));
        // Kept to show that none of the failing loads below replaces it.
        Playlist loaded = current();
        // One hour in the future counts as stale too.
        date(now + 3600000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE / STALE", run(job("LOAD", file)));

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND / NOT_FOUND", run(loadIntent("none.json")));
        // An empty name ends in the ERROR broadcast, not PLAYLIST_NOT_LOADED as for a missing
        // file.
        assertEquals("ERROR ERROR_LOADING / ERROR_LOADING", run(loadIntent("")));
        // Text that is not playlist JSON gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING / ERROR_LOADING", run(loadIntent("bad.json")));
        // Only a load that succeeds replaces the current playlist.
        assertSame(loaded, current());
    }

    @Test
    public void aCancelEndsTheJobsStartedBeforeIt() throws Exception {
        Playlist seed = seed(FOLDER);
        // Saves so that the load below has a file to read.
        run(job("SAVE", file));

        // Both intents go out in one run, so the cancel reaches a load already started and no
        // PLAYLIST_LOADED follows.
        assertEquals("ERROR CANCELLED_LOADING / CANCELLED_LOADING", run(loadIntent(file), job("CANCEL", null)));
        // The cancelled load left the seed in place.
        assertSame(seed, current());

        assertEquals("ERROR CANCELLED_EXPANDING / CANCELLED_EXPANDING", run(expand("expanded.json"), job("CANCEL", null)));
        // The cancelled expansion saved nothing.
        assertFalse(app.getFileStreamPath("expanded.json").exists());
        assertSame(seed, current());

        // The cancelled service stopped itself; the next job runs in a new one.
        assertNull(host.service(manager.asSubclass(android.app.Service.class)));
        // A fresh service runs the load to the end.
        assertEquals("PLAYLIST_LOADED / FRESH", run(loadIntent(file)));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAFileName() throws Exception {
        // setUp left no current playlist, so the expansion fails.
        assertEquals("ERROR ERROR_EXPANDING / ERROR_EXPANDING", run(expand(file)));
        // SAVE fails for the same reason.
        assertEquals("ERROR ERROR_SAVING / ERROR_SAVING", run(job("SAVE", file)));

        // A playlist file that cannot be read, here for a wrong asset folder, fails the expansion.
        seed("none");
        assertEquals("ERROR ERROR_EXPANDING / ERROR_EXPANDING", run(expand(file)));

        // An empty file name expands without saving; a save needs a name.
        seed(FOLDER);
        assertEquals("PLAYLIST_EXPANDED / EXPANDED", run(expand("")));
        assertEquals("ERROR ERROR_SAVING / ERROR_SAVING", run(job("SAVE", "")));
        // Each save above failed or was skipped, so the manager's default file was never written.
        assertFalse(app.getFileStreamPath(file).exists());
    }
}
