/*
 * Drives LOAD intents of Audio627925_PlaylistManager against playlist files in the app's files
 * directory and checks both the single broadcast each load sends and the status that readStatus
 * then reports. setUp registers one receiver for the three result actions, and load() clears its
 * list, starts the service, settles the host and joins the result as "ACTION [status] /
 * readStatus". save() writes a real two-track playlist and then overwrites its timestamp, so each
 * test controls how old the file looks.
 */
package com.priverio.dalailmerdu;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The rules a LOAD of the launcher screen's playlist manager rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Context.class)
public class Audio627925PlaylistManagerTest {
    /**
     * The LOAD action and the broadcasts share this prefix, which lets the receiver strip
     * "broadcast." plus it and keep only the short action name.
     */
    private static final String PREFIX = Audio627925_PlaylistManager.getActionPrefix();
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; file ages and maximum ages below
     * are fractions or multiples of it.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio627925_PlaylistManager.EXTRA_STATUS);
                // Records, for example, "PLAYLIST_NOT_LOADED STALE" when the status extra is
                // present, or just "PLAYLIST_LOADED" when it is absent.
                results.add(intent.getAction().replace(PREFIX + "broadcast.", "") + ((status != null) ? " " + status : ""));
            }
        }, Audio627925Test.filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"));
    }

    private String load(String fileName, long maxAge) {
        results.clear();
        // An explicit intent to the manager, with the file name and maximum age under the
        // PlaylistManager extra keys.
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio627925_PlaylistManager.class);
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        host.settle();
        // Every load, good or bad, must end in exactly one of the three broadcasts.
        assertEquals(1, results.size());
        return results.get(0) + " / " + Audio627925_PlaylistManager.readStatus(app);
    }

    /**
     * Writes a saved playlist of two tracks, dated the given time.
     */
    private void save(String fileName, long timestamp) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("list", "List")
                .addTracks(new String[] { "a.wav", "b.wav" }, new String[] { "A", "B" }, null, null).build();
        new Playlist.PlaylistFile(playlist).write(app, fileName);
        File file = app.getFileStreamPath(fileName);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the timestamp field is replaced, so the tracks written by PlaylistFile stay as
            // they were.
            out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aSavedFileLoadsOnlyWhileItIsFresh() throws Exception {
        long now = System.currentTimeMillis();
        save("fresh.json", now - DAY / 2);
        assertEquals("PLAYLIST_LOADED / FRESH", load("fresh.json", DAY));
        assertEquals("B", Audio627925_PlaylistManager.getPlaylist().getItem(1).title);

        save("old.json", now - 2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE / STALE", load("old.json", DAY));

        // DAY / 24 is one hour, so this file is dated an hour ahead; a file from the future is
        // treated as stale as well.
        save("future.json", now + DAY / 24);
        assertEquals("PLAYLIST_NOT_LOADED STALE / STALE", load("future.json", DAY));

        // A maximum age of 0, as in the manager's own load intent, accepts a file of any date.
        assertEquals("PLAYLIST_LOADED / FRESH", load("old.json", 0));
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND / NOT_FOUND", load("none.json", DAY));
        // An empty or null name ends in an ERROR broadcast, while a file that exists but is not a
        // playlist ends in PLAYLIST_NOT_LOADED; all three report ERROR_LOADING.
        assertEquals("ERROR ERROR_LOADING / ERROR_LOADING", load("", DAY));
        assertEquals("ERROR ERROR_LOADING / ERROR_LOADING", load(null, DAY));

        Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING / ERROR_LOADING", load("bad.json", DAY));
    }
}
