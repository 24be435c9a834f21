/*
 * Runs the launcher screen Audio627925 against a local HttpServer on a free port that serves five
 * paths: two ordinary files, one sent slowly, one answering 404 and one typed as HTML. setUp
 * writes the playlist file the screen loads, one row per path in PATHS order, and records each
 * AudioCache broadcast as its action name followed by either the uri's last path segment or the
 * FILE extra. Each test opens the screen, uses its rows' context menus or the services directly,
 * settles the host, and checks cache entries, files on disk, the recorded broadcasts and what
 * reached the audio service.
 */
package com.priverio.dalailmerdu;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The download cache as the launcher screen reaches it, with a local HTTP server standing in for
 * the audio host. The screen's playlist comes from its playlist manager's file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Context.class, qualifiers = "w360dp-h800dp")
public class AudioCacheTest {
    /**
     * Row i of the screen's list is the track at PATHS[i], and its title is the path itself: row 0
     * is /a.mp3, row 2 the slow file, and rows 3 and 4 are the two that fail.
     */
    private static final String[] PATHS = { "/a.mp3", "/b.mp3", "/slow.mp3", "/missing.mp3", "/page.mp3" };
    /**
     * The body of every full response. Downloaded files are compared with it byte for byte, so it
     * must be filled before the server starts.
     */
    private static final byte[] BODY = new byte[20000];
    /**
     * Stripped from recorded actions, so ".../AudioCache.broadcast.DOWNLOADED" is kept as
     * "DOWNLOADED".
     */
    private static final String CACHE_BROADCAST = "com.priverio.dalailmerdu.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Requests per path, written by the server's handler threads and read by the test thread,
     * hence the concurrent map.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Both fields are written on server threads and read on the test thread.
     */
    private volatile String accept;
    private volatile boolean slowSent;
    private HttpServer server;
    private Host host;
    private ActivityController<Audio627925> controller;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, and url() reads the chosen one back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool starts a thread for each exchange that needs one, so the slow response
        // does not hold up other requests.
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Adds 1 for each request, so a path that was never asked for stays absent and get()
            // returns null.
            requests.merge(path, 1, Integer::sum);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Only /page.mp3 is sent as text/html; the download of it must be refused for its
            // type.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/missing.mp3")) {
                // A length of -1 tells HttpServer that the 404 has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean slow = path.equals("/slow.mp3");
            // The slow file declares 250 × 1000 = 250,000 bytes and sends them in 1000-byte chunks
            // 20 ms apart, about 5000 ms in all; every other file declares BODY's 20000 bytes.
            exchange.sendResponseHeaders(200, slow ? 250 * 1000 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow file takes five seconds to send in full.
                for (int i = 0; slow && (i < 250); i++) {
                    out.write(BODY, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
                // For the slow path the chunks already make up the declared length, so nothing
                // more is written.
                out.write(slow ? new byte[0] : BODY);
                // Reached only when every write went through, so slowSent stays false if the
                // client cuts the slow download short.
                slowSent |= slow;
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();

        host = new Host();
        // Downloads need writable external storage; the error test switches this state to
        // read-only and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        String[] uris = new String[PATHS.length];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = url(PATHS[i]);
        }
        // The tracks' titles are their paths, which the recorded rows and the menu lookups rely
        // on.
        Playlist playlist = new Playlist.PlaylistExpander("web", "Web").addTracks(uris, PATHS, null, null).build();
        // The file name the screen's playlist manager reads, so the screen lists these five
        // tracks.
        new Playlist.PlaylistFile(playlist).write(app, "Audio627925_playlist.json");

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Download broadcasts carry FROM_URI, recorded only from its last '/', e.g.
                // "DOWNLOADED /a.mp3". Broadcasts without it are recorded with their FILE extra;
                // for ERROR that holds the message the error test expects.
                String from = intent.getStringExtra("com.priverio.dalailmerdu.extra.FROM_URI");
                broadcasts.add(intent.getAction().replace(CACHE_BROADCAST, "") + " "
                        + ((from != null) ? from.substring(from.lastIndexOf('/')) : intent.getStringExtra("com.priverio.dalailmerdu.extra.FILE")));
            }
        };
        on(receiver, CACHE_BROADCAST + "DOWNLOADING", CACHE_BROADCAST + "DOWNLOADED", CACHE_BROADCAST + "ALREADY_IN_CACHE",
                CACHE_BROADCAST + "DELETED", CACHE_BROADCAST + "ERROR");
    }

    static void on(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting on open exchanges; shutdownNow interrupts the
        // handler threads, and a slow response still sleeping ends in its catch.
        server.stop(0);
        executor.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Audio627925 open() {
        // The controller is kept so that tests can pause, stop and destroy the screen later.
        controller = Robolectric.buildActivity(Audio627925.class, new Intent(Intent.ACTION_MAIN)).setup();
        host.settle();
        // Broadcasts from startup are cleared, so each test sees only those its own actions cause.
        broadcasts.clear();
        return controller.get();
    }

    /**
     * The row's context menu, as the screen fills it on a long press.
     */
    private static List<MenuItem> menu(Audio627925 screen, int row) {
        // The row view's createContextMenu has the screen fill the menu for that row, as a long
        // press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /**
     * The row's context menu item of that title, or null when the menu does not offer it.
     */
    private static MenuItem menuItem(Audio627925 screen, int row, String title) {
        for (MenuItem item : menu(screen, row)) {
            if (item.getTitle().toString().equals(title)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The titles of the row's track actions, the items after Share.
     */
    static List<String> trackActions(Audio627925 screen, int row) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : menu(screen, row)) {
            // Keeps items whose group id is above 10; for row 0 with a saved position this gives
            // Play, Back to the start, Download and play, Download.
            if (item.getGroupId() > 10) {
                titles.add(item.getTitle().toString());
            }
        }
        return titles;
    }

    private static void click(Audio627925 screen, int row, String title) {
        // onContextItemSelected must report the item handled; a null item, one the menu does not
        // offer, fails here.
        assertTrue(screen.onContextItemSelected(menuItem(screen, row, title)));
    }

    private CacheItem entry(String path) {
        // Read through the running cache service, so this holds only while that service exists.
        return host.service(AudioCacheService.class).getCacheItem(url(path));
    }

    private File file(String path) {
        // The path the cache service gives the uri, used whether or not the file exists yet.
        return new File(host.service(AudioCacheService.class).getFilePath(url(path)));
    }

    @Test
    public void downloadingFromTheMenuCachesTheFileAndPlaysIt() throws Exception {
        Audio627925 screen = open();
        // Before any download the row does not offer a delete.
        assertNull(menuItem(screen, 0, "Delete the download"));
        click(screen, 0, "Download and play");
        host.settle();

        // Exactly two broadcasts, in this order, for one successful download.
        assertEquals(Arrays.asList("DOWNLOADING /a.mp3", "DOWNLOADED /a.mp3"), broadcasts);
        // The Accept header of the last request the server saw.
        assertEquals("audio/*", accept);
        // The downloaded file lands in the cache service's own directory.
        assertEquals(host.service(AudioCacheService.class).getCacheDirectory(), file("/a.mp3").getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file("/a.mp3").toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, entry("/a.mp3").status);
        assertTrue(entry("/a.mp3").inUse);
        // The finished download saved the cache, and its autoplay intent reached the audio service.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // The last intent started for the audio service comes from the finished download's
        // autoplay.
        Intent play = host.lastStarted(AudioService.class);
        assertEquals("com.priverio.dalailmerdu.audio.action.PLAY", play.getAction());
        // -1 is the default, so a missing extra fails here instead of passing as index 0.
        assertEquals(0, play.getIntExtra("com.priverio.dalailmerdu.extra.TRACK_INDEX", -1));
        // Once downloaded, the row offers to delete the file.
        assertNotNull(menuItem(screen, 0, "Delete the download"));
    }

    @Test
    public void aTrackStreamsUntilDownloadedThenPlaysFromItsFileFromWhereItLeftOff() {
        Audio627925 screen = open();
        // MediaInfo(4000, 0) gives each source a 4000 ms duration and no preparation delay; both
        // the uri and the file path are registered because the player moves from one to the other.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/a.mp3")), new MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("/a.mp3").getPath()), new MediaInfo(4000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        // A tap on a row that is not downloaded plays it from the network.
        assertTrue(host.service(AudioService.class).isStreaming());
        // Paused, it goes on from its file once downloaded.
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        // The download is asked for while the stream is paused.
        click(screen, 0, "Download and play");
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        // Advancing the main looper 1500 ms advances playback, so the pause that follows finds a
        // position of at least 1500, and that position is stored in the cache entry.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        int left = player.getPosition();
        assertTrue(left >= 1500);
        assertEquals(left, entry("/a.mp3").position);

        // Stopped and played again, the track goes on from there; reset, it starts over.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        // After a stop, a second tap resumes from the stored position rather than from 0.
        assertTrue(player.getPosition() >= left);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        // Resetting the stored position to 0 makes the next tap start over.
        host.service(AudioCacheService.class).setPosition(url("/a.mp3"), 0);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        assertTrue(player.getPosition() < left);

        // Playing, a track downloaded since starts over from its file when it is tapped again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/b.mp3")), new MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("/b.mp3").getPath()), new MediaInfo(4000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A plain Download does not move the track that is playing; it keeps streaming.
        click(screen, 1, "Download");
        host.settle();
        assertTrue(player.isStreaming());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        assertFalse(player.isStreaming());
        // Under 100 ms means the tap restarted the file from 0 rather than going on from about
        // 1000 ms.
        assertTrue(player.getPosition() < 100);
    }

    @Test
    public void downloadsGoOnAfterTheScreenClosesAndAreKeptForTheNextProcess() {
        Audio627925 screen = open();
        click(screen, 0, "Download");
        click(screen, 1, "Download");
        // While /a.mp3 downloads, the second request waits in the queue.
        assertEquals(CacheItem.Status.QUEUED, entry("/b.mp3").status);
        File a = file("/a.mp3"), b = file("/b.mp3");
        // The screen is closed before either download has been settled.
        controller.pause().stop().destroy();
        host.settle();
        // The cache service ended once both files had arrived.
        assertNull(host.service(AudioCacheService.class));
        assertTrue(a.exists() && b.exists());

        // A new Host and a reopened screen take their entries from the cache file the downloads
        // saved.
        host = new Host();
        screen = open();
        assertEquals(CacheItem.Status.DOWNLOADED, entry("/a.mp3").status);
        assertEquals(CacheItem.Status.DOWNLOADED, entry("/b.mp3").status);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("/b.mp3").getPath()), new MediaInfo(4000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        // Row 1 now plays from its file, not from the network.
        assertTrue(host.service(AudioService.class).isPlaying());
        assertFalse(host.service(AudioService.class).isStreaming());
    }

    @Test
    public void queueCancelAndDeleteActOnTheEntryAndTheFile() {
        Audio627925 screen = open();
        // Cancelled while it waits, a download asks the server nothing.
        screen.onContextItemSelected(menuItem(screen, 0, "Download"));
        click(screen, 0, "Cancel the download");
        host.settle();
        // Cancelled before it left the queue, the download sent no request for /a.mp3.
        assertNull(requests.get("/a.mp3"));
        // A second request for a uri already on its way starts nothing.
        MenuItem queue = menuItem(screen, 1, "Download");
        screen.onContextItemSelected(queue);
        assertEquals(CacheItem.Status.QUEUED, entry("/b.mp3").status);
        screen.onContextItemSelected(queue);
        host.settle();
        // Two requests for /b.mp3 reached the server only once.
        assertEquals(1, (int) requests.get("/b.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, entry("/b.mp3").status);
        assertTrue(file("/b.mp3").exists());
        // A plain Download starts no playback.
        assertNull(host.lastStarted(AudioService.class));

        click(screen, 1, "Delete the download");
        host.settle();
        assertFalse(file("/b.mp3").exists());
        // After the delete the entry is READY again and no longer in use.
        assertEquals(CacheItem.Status.READY, entry("/b.mp3").status);
        assertFalse(entry("/b.mp3").inUse);

        // The cancel comes while the file arrives.
        List<Boolean> sentWhenCancelled = new ArrayList<>();
        on(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters on the first PROGRESS, so the cancel is clicked once, early in the
                // slow transfer.
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                click(screen, 2, "Cancel the download");
            }
        }, "com.priverio.dalailmerdu.FileDownloader.broadcast.PROGRESS");
        on(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Notes whether the server had finished sending by the time the cancel was
                // reported.
                sentWhenCancelled.add(slowSent);
            }
        }, "com.priverio.dalailmerdu.FileDownloader.broadcast.CANCELLED");
        click(screen, 2, "Download");
        host.settle();
        // false: the cancel arrived before the 5000 ms body was fully sent.
        assertEquals(Arrays.asList(false), sentWhenCancelled);
        assertEquals(CacheItem.Status.CANCELLED, entry("/slow.mp3").status);
        assertFalse(file("/slow.mp3").exists());
        // The cache directory is empty: no partial file of the slow download is left, and /b.mp3
        // was deleted earlier.
        assertEquals(0, new File(file("/slow.mp3").getParent()).list().length);
        // The slow download adds only DOWNLOADING, because a cancel is not among the actions this
        // receiver listens for.
        assertEquals(Arrays.asList("DOWNLOADING /b.mp3", "DOWNLOADED /b.mp3", "DELETED /b.mp3", "DOWNLOADING /slow.mp3"), broadcasts);

        // A delete that ends after the screen is left and the cache service is gone.
        click(screen, 1, "Download");
        host.settle();
        File downloaded = file("/b.mp3");
        // The delete is requested and the screen is destroyed before the host settles.
        click(screen, 1, "Delete the download");
        controller.pause().stop().destroy();
        host.settle();
        assertNull(host.service(AudioCacheService.class));
        // The delete still finished, and the cache service stopped after it.
        assertFalse(downloaded.exists());
    }

    @Test
    public void eachRowOffersTheActionsOfItsEntry() {
        Audio627925 screen = open();
        AudioCacheService service = host.service(AudioCacheService.class);
        // A nonzero position is what makes row 0 offer "Back to the start".
        service.setPosition(url("/a.mp3"), 1500);
        // A state left from an earlier run: the audio service, on this list, plays nothing.
        service.setStatus(url("/b.mp3"), CacheItem.Status.STREAMING);
        service.setStatus(url("/slow.mp3"), CacheItem.Status.QUEUED);
        // Row 1's stale STREAMING is offered the same actions as a row that is not playing,
        // without "Back to the start".
        assertEquals(Arrays.asList("Play", "Back to the start", "Download and play", "Download"), trackActions(screen, 0));
        assertEquals(Arrays.asList("Play", "Download and play", "Download"), trackActions(screen, 1));
        // A queued row offers only Play and a cancel.
        assertEquals(Arrays.asList("Play", "Cancel the download"), trackActions(screen, 2));

        // A row that is not playing starts from the beginning next time.
        click(screen, 0, "Back to the start");
        // The stored position goes back to 0.
        assertEquals(0, entry("/a.mp3").position);
    }

    @Test
    public void anHttpErrorOrARefusedTypeEndsInError() {
        Audio627925 screen = open();
        click(screen, 3, "Download");
        // Both downloads are queued before anything settles, so they run in queue order.
        click(screen, 4, "Download");
        host.settle();

        assertEquals(CacheItem.Status.ERROR, entry("/missing.mp3").status);
        assertEquals(CacheItem.Status.ERROR, entry("/page.mp3").status);
        assertFalse(file("/missing.mp3").exists() || file("/page.mp3").exists());
        // The failures are reported in queue order, each ERROR carrying the reason: the 404
        // status, or the content type that was refused.
        assertEquals(Arrays.asList("DOWNLOADING /missing.mp3",
                "ERROR Unable to download " + url("/missing.mp3") + ": the server answered 404",
                "DOWNLOADING /page.mp3",
                "ERROR Unable to download " + url("/page.mp3") + ": the server sent text/html; charset=utf-8"), broadcasts);

        // Without writable storage nothing is downloaded, and the service is not kept in the
        // foreground by it.
        AudioCacheService service = host.service(AudioCacheService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // With read-only storage the request is refused at once.
        assertFalse(service.requestDownload(url("/a.mp3")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(service.requestDownload(url("/b.mp3")));
        host.settle();
        // After the accepted download, the service is no longer in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        open();
        AudioCacheService service = host.service(AudioCacheService.class);
        service.requestDownload(url("/a.mp3"));
        // The cache is switched to another file before the download has been settled.
        service.selectCache("other.dat");
        host.settle();

        // The download is no longer the current cache's, so only its end is told.
        assertTrue(broadcasts.contains("DOWNLOADED /a.mp3"));
        assertFalse(broadcasts.contains("DOWNLOADING /a.mp3"));
        assertFalse(service.hasCacheEntry(url("/a.mp3")));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "audio_cache.dat", new CancelFlag());
        // The result went into audio_cache.dat on disk, marked in use as a finished download is.
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url("/a.mp3")));
        assertTrue(saved.getItem(url("/a.mp3")).inUse);
    }

    @Test
    public void theSyncMarksRowsByTheirFiles() throws Exception {
        // The screen syncs once it has its playlist, the cache service and the cache file; here
        // the file loads last.
        open();
        AudioCacheMap saved = new AudioCacheMap(10, null);
        // A and B are marked DOWNLOADED, but only A gets a real file below.
        saved.setStatus(url("/a.mp3"), CacheItem.Status.DOWNLOADED);
        saved.setStatus(url("/b.mp3"), CacheItem.Status.DOWNLOADED);
        // In use, but with no file behind it.
        saved.setInUse(url("/slow.mp3"), true);
        // Marked PLAYING, though nothing plays this track.
        saved.setStatus(url("/missing.mp3"), CacheItem.Status.PLAYING);
        saved.save(app, "audio_cache.dat");
        new File(saved.getDirectory()).mkdirs();
        assertTrue(new File(saved.getFilePath(url("/a.mp3"))).createNewFile());
        // The screen is already open, so this load of the cache file arrives after the playlist
        // and the cache service.
        app.startService(new Intent("com.priverio.dalailmerdu.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.priverio.dalailmerdu.extra.FILENAME", "audio_cache.dat"));
        host.settle();

        assertTrue(entry("/a.mp3").inUse);
        // B had no file, so the sync sets it back to READY.
        assertEquals(CacheItem.Status.READY, entry("/b.mp3").status);
        assertFalse(entry("/slow.mp3").inUse);
        // A PLAYING left over in the file becomes STOPPED.
        assertEquals(CacheItem.Status.STOPPED, entry("/missing.mp3").status);
    }
}
