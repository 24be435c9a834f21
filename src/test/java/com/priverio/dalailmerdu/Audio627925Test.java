/*
 * Opens the launcher activity Audio627925 under Robolectric and checks what it shows, the playlist
 * file and status its playlist manager leaves, a refresh from the menu, and the services it binds
 * across stop and restart. open() builds the activity through setup() and settles the host before
 * it returns. The static helpers titles() and filter() are also used by the other tests in this
 * package.
 */
package com.priverio.dalailmerdu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Context.class, qualifiers = "w360dp-h800dp")
public class Audio627925Test {
    /**
     * The four titles the playlist manager's expansion produces, in row order.
     */
    private static final List<String> EXPANDED = Arrays.asList("Morning Tone", "Noon Tone", "Evening Tone", "Night Tone");

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private ActivityController<Audio627925> open() {
        // setup() takes the activity through create, start, resume and visible in one call.
        ActivityController<Audio627925> controller = Robolectric.buildActivity(Audio627925.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        host.settle();
        return controller;
    }

    static List<String> titles(Audio627925 screen) {
        // Only rows attached as children are read, so the list depends on the screen size fixed in
        // @Config.
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void opensWithTheExpandedPlaylist() {
        Audio627925 screen = open().get();

        assertEquals(EXPANDED, titles(screen));
        assertEquals("Audio Tracks", screen.getSupportActionBar().getTitle().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(screen.getFileStreamPath("Audio627925_playlist.json").exists());
        // On a first start there is no saved file, so the expanded list is written and the status
        // ends at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio627925_PlaylistManager.readStatus(screen));
    }

    @Test
    public void nextStartLoadsTheSavedFileAndRefreshExpandsAgain() {
        // The first run writes the playlist file. The receiver is registered afterwards, so only
        // the second run's broadcasts are counted.
        open().pause().stop().destroy();
        host.settle();
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace(Audio627925_PlaylistManager.getActionPrefix() + "broadcast.", ""));
            }
        }, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"));

        Audio627925 screen = open().get();
        // The second start loads the saved file instead of expanding, then saves it again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(EXPANDED, titles(screen));

        // The refresh item shows its progress while the manager expands, then the list is saved again.
        broadcasts.clear();
        // Deleting the file first means its existence afterwards proves the refresh saved it anew.
        assertTrue(screenFile().delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked before settling, while the refresh is still pending.
        assertTrue(showsProgress(screen.findViewById(R.id.toolbar)));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(screenFile().exists());
        assertEquals(EXPANDED, titles(screen));
        assertFalse(showsProgress(screen.findViewById(R.id.toolbar)));
    }

    @Test
    public void aScreenLeftBeforeItsServicesConnectReleasesThemAndBindsAgainOnReturn() {
        // Started but never resumed, and stopped before anything settles, so the screen leaves
        // before its services connect.
        ActivityController<Audio627925> controller = Robolectric.buildActivity(Audio627925.class,
                new Intent(Intent.ACTION_MAIN)).create().start();
        controller.stop();
        host.settle();
        assertNull(host.service(AudioService.class));
        assertNull(host.service(AudioCacheService.class));

        // Restarting the same controller must bind both services again.
        controller.restart();
        host.settle();
        assertNotNull(host.service(AudioService.class));
        assertNotNull(host.service(AudioCacheService.class));
    }

    private static boolean showsProgress(View view) {
        // Depth first: true as soon as any descendant ProgressBar is shown, meaning it and all its
        // ancestors are visible.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsProgress(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return (view instanceof ProgressBar) && view.isShown();
    }

    /**
     * Builds the filter from short names such as "PLAYLIST_LOADED" by prefixing the manager's
     * action prefix and "broadcast.".
     */
    static IntentFilter filter(String... broadcasts) {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : broadcasts) {
            filter.addAction(Audio627925_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static File screenFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("Audio627925_playlist.json");
    }
}
