/*
 * Checks that MediaLoader reads track metadata from a local file uri and from a web uri through
 * Robolectric's MediaMetadataRetriever shadow, and that a file that does not exist is reported as
 * an error. The load helper runs the loader and gathers what the listener reports, for the
 * assertions to compare with text. The host's settle runs the loader's queued background work and
 * then the main looper, so every report is in before they are joined.
 */
package com.priverio.dalailmerdu;

import android.app.Application;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {
    /**
     * A Host built per test instance clears the app's static state and sends AsyncTask work to its
     * paused executor, which only settle runs.
     */
    private final Host host = new Host();

    /**
     * A file uri and a web uri are read with the retriever as well; a missing file is not found.
     */
    @Test
    public void readsFilesAndWebTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "dusk.mp3");
        // The file has to exist for the first case; the third case appends an x to the name,
        // giving a path that was never created.
        assertEquals(true, file.createNewFile());
        // Each source gets a different key, artist here and genre for the web track, so the
        // listener's fallback from artist to genre shows which source was read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Owls");
        String web = "http://localhost/dusk.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_GENRE, "Night");

        assertEquals("The Owls", load(app, "file://" + file.getPath()));
        assertEquals("Night", load(app, web));
        // The missing file gives two reports joined by a space: onError with code -1 and the
        // exception's text, then onMediaLoaded with null.
        assertEquals("-1 java.io.FileNotFoundException: " + file.getPath() + "x null", load(app, "file://" + file.getPath() + "x"));
    }

    private String load(Application app, String uri) {
        final List<String> reports = new ArrayList<>();
        new MediaLoader(app, "", new MediaLoader.MediaLoadListener() {
            @Override
            public void onMediaLoaded(MediaResult result) {
                // A null result is reported as "null"; otherwise the artist, or the genre when the
                // artist is null.
                reports.add(result == null ? "null" : result.trackInfo.artist != null ? result.trackInfo.artist : result.trackInfo.genre);
            }

            @Override
            public void onError(String message, int errorCode) {
                reports.add(errorCode + " " + message);
            }
        }).execute(new AudioItem(uri, "Dusk", "", AudioItem.TrackType.FILE));
        host.settle();
        return String.join(" ", reports);
    }
}
