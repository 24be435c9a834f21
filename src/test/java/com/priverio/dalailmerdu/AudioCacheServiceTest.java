/*
 * Exercises the cache files end to end: AudioCacheService saves its map through SAVE_CACHE,
 * AudioCacheLoader loads files back and registers them, and the service selects, merges and
 * deletes named caches. setUp registers null under each file name and records every loader result
 * and the saver's SAVED broadcast as "Action.broadcast.NAME filename". Two further tests work on
 * AudioCacheMap alone: how a key maps to a file path, and how the map evicts past its capacity.
 */
package com.priverio.dalailmerdu;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache files: saved through AudioCacheSaver, loaded back through AudioCacheLoader, and
 * selected and merged by AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Context.class)
public class AudioCacheServiceTest {
    /**
     * Used only as cache keys here; nothing in this file requests a download of them.
     */
    private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3", C = "http://127.0.0.1/c.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        for (String name : new String[] { "one.dat", "a.dat", "b.dat" }) {
            // Done before anything is loaded, so that later lookups find only what this test's
            // loads register.
            AudioCacheService.registerCache(name, null);
        }
        String loader = "com.priverio.dalailmerdu.AudioCacheLoader.broadcast.";
        AudioCacheTest.on(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(25) drops "com.priverio.dalailmerdu.", whose 25 characters are the
                // package and its dot, leaving e.g. "AudioCacheLoader.broadcast.LOADED one.dat".
                results.add(intent.getAction().substring(25) + " " + intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME"));
            }
        }, loader + "LOADED", loader + "FILE_NOT_FOUND", loader + "CANCELLED", loader + "ERROR",
                "com.priverio.dalailmerdu.AudioCacheSaver.broadcast.SAVED");
    }

    /**
     * The START action brings the service up; once the host settles, its running instance is
     * returned.
     */
    private AudioCacheService start() {
        app.startService(new Intent("com.priverio.dalailmerdu.AudioCache.action.START", null, app, AudioCacheService.class));
        host.settle();
        return host.service(AudioCacheService.class);
    }

    private Intent load(String filename) {
        return new Intent(app, AudioCacheLoader.class).putExtra("com.priverio.dalailmerdu.extra.FILENAME", filename);
    }

    private AudioCacheMap read(String filename) throws IOException {
        // A capacity of 10 with no eviction listener is enough to read back a handful of entries;
        // a fresh CancelFlag lets the load run to its end.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.load(app, filename, new CancelFlag());
        return map;
    }

    @Test
    public void theSavedCacheLoadsBackAndEachLoadEndsInOneResult() throws Exception {
        AudioCacheService service = start();
        service.setStatus(A, CacheItem.Status.DOWNLOADED);
        service.setInUse(A, true);
        service.setPosition(A, 1500);
        service.setStatus(B, CacheItem.Status.ERROR);
        // The save is requested for the file name "one.dat", not for the unnamed cache.
        app.startService(new Intent("com.priverio.dalailmerdu.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.priverio.dalailmerdu.extra.FILENAME", "one.dat"));
        host.settle();
        // The saver sends exactly one broadcast, and the loader sends none for a save.
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.SAVED one.dat"), results);

        // Registering null again means the lookup below can only see what the load registers.
        AudioCacheService.registerCache("one.dat", null);
        // A file that exists but is not a cache, to reach the loader's ERROR result rather than
        // FILE_NOT_FOUND.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes());
        results.clear();
        for (String name : new String[] { "one.dat", "none.dat", "bad.dat" }) {
            app.startService(load(name));
            host.settle();
        }
        // A cancel has no result of its own.
        app.startService(new Intent("com.priverio.dalailmerdu.AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class));
        host.settle();
        // Each of the three loads ends in exactly one result, in the order started.
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.LOADED one.dat", "AudioCacheLoader.broadcast.FILE_NOT_FOUND none.dat",
                "AudioCacheLoader.broadcast.ERROR bad.dat"), results);
        AudioCacheMap loaded = AudioCacheService.lookupCache("one.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(A));
        assertTrue(loaded.getItem(A).inUse);
        assertEquals(1500, loaded.getItem(A).position);
        assertEquals(CacheItem.Status.ERROR, loaded.getStatus(B));
        // The loaded map works out the same file path for A as the live service does.
        assertEquals(service.getFilePath(A), loaded.getFilePath(A));

        // A load that is stopped while it reads is cancelled and registers nothing. The file is a
        // pipe that the writer feeds only once the loader has opened it.
        File pipe = app.getFileStreamPath("slow.dat");
        // mkfifo must succeed, so this needs a host with named pipes. Opening a pipe blocks until
        // both ends are open, which holds the loader inside its read.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Created but not started; the test calls the loader's methods directly so it can stop it
        // mid-load.
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                // The writer has opened its end, so the loader is already reading; onDestroy is
                // called before any bytes are written, so the load is stopped while it waits for
                // data.
                loader.onDestroy();
                out.write(Files.readAllBytes(app.getFileStreamPath("one.dat").toPath()));
            } catch (IOException e) {
                // The loader stopped reading.
            }
        });
        writer.start();
        results.clear();
        // Runs on the test thread and returns only when the load has ended.
        loader.onHandleIntent(load("slow.dat"));
        writer.join();
        // Local broadcasts are delivered on the main looper, so it is idled before the results are
        // checked.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.CANCELLED slow.dat"), results);
        assertNull(AudioCacheService.lookupCache("slow.dat"));
    }

    @Test
    public void selectCacheAndMergeAndDeleteMergeAsTheServiceSays() throws Exception {
        // A cache file holding only A, written before the service starts.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus(A, CacheItem.Status.DOWNLOADED);
        saved.save(app, "a.dat");
        AudioCacheService service = start();
        // B lives in the service's unnamed cache.
        service.setStatus(B, CacheItem.Status.QUEUED);

        // With no name selected yet, the unnamed cache's entries join the selected one.
        service.selectCache("a.dat");
        host.settle();
        // After the merge, A comes from a.dat and B from the unnamed cache.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(A).status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(B).status);

        // From a named cache, the old one is saved under its name and replaced without merging.
        service.selectCache("b.dat");
        host.settle();
        // The switch to b.dat starts from that file alone, with neither entry carried over.
        assertFalse(service.hasCacheEntry(A) || service.hasCacheEntry(B));
        // The cache that was left was saved under its own name, B included.
        assertEquals(CacheItem.Status.QUEUED, read("a.dat").getStatus(B));

        // Another file is folded into the current cache, whose own entries win, and deleted.
        service.setStatus(A, CacheItem.Status.ERROR);
        service.mergeAndDelete("a.dat");
        host.settle();
        // A is ERROR in the current cache and DOWNLOADED in a.dat; the current value is kept.
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(A).status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(B).status);
        // The merged file is deleted from the files directory.
        assertFalse(app.getFileStreamPath("a.dat").exists());

        // A merged file is not asked for again.
        saved.setStatus(C, CacheItem.Status.DOWNLOADED);
        saved.save(app, "a.dat");
        service.mergeAndDelete("a.dat");
        host.settle();
        // The second mergeAndDelete of the same name neither merges C nor deletes the file.
        assertFalse(service.hasCacheEntry(C));
        assertTrue(app.getFileStreamPath("a.dat").exists());
    }

    @Test
    public void eachAddressKeepsAFileOfItsOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Two addresses whose last segment is the same, audio.mp3.
        map.setStatus("http://127.0.0.1/1/audio.mp3", CacheItem.Status.DOWNLOADED);
        map.setStatus("http://127.0.0.1/2/audio.mp3", CacheItem.Status.DOWNLOADED);
        assertNotEquals(map.getFilePath("http://127.0.0.1/1/audio.mp3"), map.getFilePath("http://127.0.0.1/2/audio.mp3"));
        // The screen asks for a file by its name alone.
        assertEquals(new File(map.getDirectory(), "show#1.mp3").getPath(), map.getFilePath("show#1.mp3"));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestEntryNotInUseAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener receives the key, path and success of each file the map deletes; it records
        // "key success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // A is the oldest entry, but it is in use and so cannot be dropped.
        map.setInUse(A, true);
        map.setStatus(B, CacheItem.Status.DOWNLOADED);
        File file = new File(map.getFilePath(B));
        // A real file for B, so the eviction's deletion can be seen on disk and reported as a
        // success.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

        map.setStatus(C, CacheItem.Status.QUEUED);
        // The settle happens before the checks.
        host.settle();
        assertTrue(map.hasCacheEntry(A) && map.hasCacheEntry(C));
        assertFalse(map.hasCacheEntry(B) || file.exists());
        // Adding C went past capacity 2, and B, the oldest entry not in use, went with its file.
        assertEquals(Arrays.asList(B + " true"), deleted);
    }
}
