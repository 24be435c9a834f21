/*
 * Runs one test per audio screen class: each parameter row gives the class, a function that reads
 * the error text that class keeps, and the text expected in the info dialog for a tagged and an
 * untagged track. The test gives the shadow retriever tags for one asset and a failure for
 * another, starts the screen and lets the host settle. It then picks "Track info" for each row in
 * turn. The two trackInfo helpers both end in shown, which waits out progress dialog 3 and either
 * reads dialog 2's five text views or expects the failure toast. setUp installs the descriptor
 * transform before any asset becomes a DataSource, and tearDown ends the activity that the test
 * built.
 */
package com.priverio.dalailmerdu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each of the six other audio screens, opened as the host opens it, through its own family of
 * callbacks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {Host.Context.class, Host.Dialogs.class}, qualifiers = "w360dp-h800dp")
public class AudioScreensTest {

    // The name "{0}" labels each run with its screen class. In each row the third and fourth
    // values are title|artist|album|year|description, joined as shown builds them, so an empty
    // field means that view was hidden or blank. For example, the second row keeps the 2020 year
    // tag while the first shows no year.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { AudioplayerActivity.class, (Function<Audio627925, String>) s -> ((AudioplayerActivity) s).errorHeader,
                "Morning Tone\n\nDawn Song|The Larks|Early||", "Noon Tone||||" },
            { Audioplayer_1602507350_98dfc97fd4.class, (Function<Audio627925, String>) s -> ((Audioplayer_1602507350_98dfc97fd4) s).statusMessage,
                "Morning Tone|The Larks|Early|2020|", "Noon Tone||||" },
            { Audioplayer_1602507407_8f9ff1a18c.class, (Function<Audio627925, String>) s -> ((Audioplayer_1602507407_8f9ff1a18c) s).lastTrackKey,
                "Morning Tone|The Larks|Early||", "Noon Tone||||" },
            { Audioplayer_1602512919_6a577019ff.class, (Function<Audio627925, String>) s -> ((Audioplayer_1602512919_6a577019ff) s).errorMessage,
                "Dawn Song|The Larks|Early||A low tone, two seconds long", "This track has no title||||A middle tone, two seconds long" },
            { Audioplayer_1602513174_f9183d29dc.class, (Function<Audio627925, String>) s -> ((Audioplayer_1602513174_f9183d29dc) s).errorMessage,
                "Morning Tone|The Larks|Early|2020|", "Noon Tone||||" },
            { Audioplayer_1602513241_f45d4bed87.class, (Function<Audio627925, String>) s -> ((Audioplayer_1602513241_f45d4bed87) s).lastErrorMessage,
                "Morning Tone|The Larks|Early||A low tone, two seconds long", "Noon Tone||||A middle tone, two seconds long" },
        });
    }

    private final Class<? extends Audio627925> screenClass;
    // Each class keeps its last error in a differently named field, so each row supplies a
    // cast-and-read lambda for it.
    private final Function<Audio627925, String> keptError;
    private final String tagged;
    private final String untagged;
    private Host host;
    // Built inside the test, after the shadow metadata is registered, so that the screen's first
    // lookups see it.
    private ActivityController<? extends Audio627925> controller;

    public AudioScreensTest(Class<? extends Audio627925> screenClass, Function<Audio627925, String> keptError, String tagged, String untagged) {
        this.screenClass = screenClass;
        this.keptError = keptError;
        this.tagged = tagged;
        this.untagged = untagged;
    }

    @Before
    public void setUp() {
        // A fresh Host for each run, so no settled work carries over between screen classes.
        host = new Host();
        // The host knows an asset by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    // Opens the asset's descriptor under playlist_0 and wraps it with its start offset and length.
    // Because of the transform set in setUp, the result is keyed only by offset, so it matches the
    // DataSource the screen makes for the same asset.
    private static DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio627925/playlist_0/" + name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Test
    public void showsThePlaylistAndTheTrackInfoOfItsOwnFamily() throws Exception {
        DataSource morning = asset("morning.wav");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn Song");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Early");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        // Evening is row 2, so the retriever throws for that row and the screen must take its
        // failure path.
        ShadowMediaMetadataRetriever.addException(asset("evening.wav"), new IllegalArgumentException("no audio track"));

        // setup() takes the activity through create, start, resume and visible before the host
        // settles.
        controller = Robolectric.buildActivity(screenClass, new Intent()).setup();
        Audio627925 screen = controller.get();
        host.settle();
        assertEquals(Arrays.asList("Morning Tone", "Noon Tone", "Evening Tone", "Night Tone"), Audio627925Test.titles(screen));
        // It shares the launcher screen's playlist file, and so its id.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.read(screen, "Audio627925_playlist.json");
        // The id is Audio627925's class name for every screen class, not screenClass.
        assertEquals(Audio627925.class.getName(), saved.toPlaylist(screen).id);

        // The tags read from the asset
        assertEquals(tagged, trackInfo(screen, 0));
        // A track without tags: the item's own fields
        assertEquals(untagged, trackInfo(screen, 1));

        // A track that cannot be read: the toast, and the text kept for -3 and -1 only
        assertEquals(null, trackInfo(screen, 2));
        assertTrue(keptError.apply(screen).contains("no audio track"));
        // An item whose file is not among the assets fails too, and the kept text then names its
        // full asset path.
        assertEquals(null, trackInfo(screen, new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.FILE)));
        String notFound = keptError.apply(screen);
        assertTrue(notFound.contains("Audio627925/playlist_0/gone.wav"));
        assertEquals(null, trackInfo(screen, new AudioItem("content://media/external/audio/media/7", "Elsewhere", "", AudioItem.TrackType.FILE)));
        // The content URI item fails as well, but the kept text stays the same as after gone.wav.
        assertEquals(notFound, keptError.apply(screen));
    }

    /**
     * Picks "Track info" in the row's context menu, and answers what dialog 2 shows then, or null
     * for the toast.
     */
    private String trackInfo(Audio627925 screen, int row) {
        // Row n is taken as child n, which holds only while the first rows are all laid out on the
        // 800dp screen.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", ((MenuItem) menu.getItemAtPosition(0)).getTitle().toString());
        shadowOf(menu).performItemClick(0);
        return shown(screen);
    }

    /**
     * Dialog 3 waits while the tags load, then gives way to dialog 2 or to the toast.
     */
    private String shown(Audio627925 screen) {
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The click must have opened progress dialog 3 at once, before any loading finishes.
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        // Cleared so that a toast from an earlier call cannot pass for this one.
        ShadowToast.reset();
        host.settle();
        assertFalse(waiting.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If the latest dialog is still the progress dialog, no info dialog replaced it, which
        // marks the failure case.
        if (dialog == waiting) {
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            return null;
        }
        assertEquals(null, ShadowToast.getLatestToast());
        StringBuilder text = new StringBuilder();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text }) {
            TextView view = dialog.findViewById(id);
            // Only the title has no "|" before it. A hidden view adds an empty field, so a title
            // with four hidden views gives "Noon Tone||||".
            text.append(id == R.id.title_text ? "" : "|").append(view.isShown() ? view.getText() : "");
        }
        // The positive button closes dialog 2 before the next row is asked.
        dialog.findViewById(android.R.id.button1).performClick();
        return text.toString();
    }

    /**
     * Track info for an item of no row, as the context menu asks it.
     */
    private String trackInfo(Audio627925 screen, AudioItem item) {
        // Sets the item directly and opens dialog 3 as the menu choice would, so that items with
        // no row can be tried.
        screen.pendingItem = item;
        screen.showDialog(3);
        return shown(screen);
    }
}
