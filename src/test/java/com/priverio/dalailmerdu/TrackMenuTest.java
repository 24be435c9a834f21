/*
 * Drives the track context menu of the Audio627925 screen and of AudioplayerActivity: track info
 * for assets, web files and live streams, sharing, and setting a track as ringtone, notification
 * or alarm sound. A local HttpServer on a free loopback port serves the pages map and records each
 * path and User-Agent it is asked for. A latch can hold its answers back, so stream status lookups
 * can be answered, refused or delayed. Tests write a saved playlist with savePlaylist before
 * opening the screen, then long-press a row by title through menu and choose. They call
 * host.settle before reading dialogs, toasts, or the ringtone broadcasts that soundResults
 * collects.
 */
package com.priverio.dalailmerdu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Context.class, Host.Dialogs.class}, qualifiers = "w360dp-h800dp")
public class TrackMenuTest {
    // The prefix of the SetRingtoneService broadcasts; soundResults strips it, leaving
    // RINGTONE_SET or ERROR.
    private static final String SOUND = "com.priverio.dalailmerdu.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    // Request path to page body; any path not listed is answered with 404.
    private final Map<String, String> pages = new HashMap<>();
    // A copy-on-write list, because the server's handler thread appends to it while the test
    // thread reads it.
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** The server answers once this is down. */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    // The User-Agent of the latest request, checked by statusPagesAreReadOrRefused.
    private volatile String agent;
    private Host host;
    private HttpServer server;
    // Kept so tearDown can take the screen through pause, stop and destroy.
    private ActivityController<? extends Audio627925> controller;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        // Port 0 lets the system choose a free port, and url() reads it back; the backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                // The latch starts at zero, so requests are answered at once unless a test sets a
                // latch of one.
                hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = pages.containsKey(path) ? pages.get(path).getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpExchange there is no body, so an unknown path, or a listed
            // page with empty text, sends headers only.
            exchange.sendResponseHeaders(pages.containsKey(path) ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopped, the screen lets go of the broadcasts that later tests send.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Stops the server at once, with no delay for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Audio627925 open() {
        // setup() runs the screen through create, start and resume; settle then lets its playlist
        // load finish before rows are read.
        controller = Robolectric.buildActivity(Audio627925.class, new Intent(Intent.ACTION_MAIN)).setup();
        host.settle();
        return controller.get();
    }

    /**
     * Gives the screen a saved playlist of these rows (uri, title, description, type), which its
     * playlist manager loads.
     */
    private void savePlaylist(String... rows) throws IOException {
        // The rows come in groups of four. For 8 rows the array is columns[4][2], and rows[5] goes
        // to columns[1][1], the second track's title. A count that is not a multiple of four
        // indexes past the arrays.
        String[][] columns = new String[4][rows.length / 4];
        for (int i = 0; i < rows.length; i++) {
            columns[i % 4][i / 4] = rows[i];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio627925.class.getName(), "Audio Tracks")
                .addTracks(columns[0], columns[1], columns[2], columns[3]);
        expander.assetFolder = "Audio627925/playlist_0";
        // Written under the name the screen's manager loads, so it must be saved before open().
        new Playlist.PlaylistFile(expander.build()).write(app, "Audio627925_playlist.json");
    }

    /**
     * Long-presses the row and returns its context menu.
     */
    static ListView menu(Audio627925 screen, String row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only the RecyclerView's laid-out children are searched, so the row must be among those
        // on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (row.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                list.getChildAt(i).performLongClick();
                // The long click opens the menu dialog, so the latest dialog is that menu.
                return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            }
        }
        throw new AssertionError("No row " + row);
    }

    static List<String> items(ListView menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(menu.getAdapter().getItem(i).toString());
        }
        return items;
    }

    static void choose(Audio627925 screen, String row, String item) {
        ListView menu = menu(screen, row);
        // Asserting the item first gives a clear failure instead of a click at index -1.
        assertTrue(items(menu).contains(item));
        menu.performItemClick(null, items(menu).indexOf(item), 0);
    }

    /**
     * The texts the showing track info dialog shows, headings included.
     */
    private static List<String> info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing, so a dismissed or cancelled info dialog
        // cannot pass.
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        collect(dialog.findViewById(R.id.scrollview), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and all their children are skipped, so headings the dialog hides for empty
        // tags do not appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndOutlivesRecreation() throws IOException {
        // The host tells the retriever's sources apart by where each asset starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The asset is keyed by its descriptor, start offset and length, matching the transform
        // above.
        AssetFileDescriptor noon = app.getAssets().openFd("Audio627925/playlist_0/noon.wav");
        DataSource source = DataSource.toDataSource(noon.getFileDescriptor(), noon.getStartOffset(), noon.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Midday");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audio627925 screen = open();

        // Turned while the progress dialog is up, the screen asks again and shows the answer.
        choose(screen, "Noon Tone", "Track info");
        // The lookup is still running, so only the progress dialog is up when the screen is
        // recreated.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        controller.recreate();
        host.settle();
        // The first text joins the row's title with the retrieved title; the tags then follow as
        // heading and value pairs, and the description comes last.
        List<String> shown = Arrays.asList("Noon Tone\n\nMidday", "Artist", "The Bells", "Year", "2020",
                "Description", "A middle tone, two seconds long");
        assertEquals(shown, info());

        // A second recreation, after the answer has arrived, shows the same texts again.
        controller.recreate();
        host.settle();
        assertEquals(shown, info());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws IOException {
        // The status page for stream url("/radio") is fetched as "/radio/7.html". Its
        // comma-separated fields are read as current, status, peak, maximum and unique listeners
        // and the bitrate, with the rest taken as the song title, "&amp;" decoded.
        pages.put("/radio/7.html", "<html><body>12,1,25,100,10,128,Tom &amp; Jerry, live</body></html>");
        ShadowMediaMetadataRetriever.addMetadata(url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        // Two rows follow: a live stream, and a web file with an empty description.
        savePlaylist(url("/radio"), "Radio", "A radio of tones", "live_stream", url("/song.mp3"), "Song", "", "file");
        Audio627925 screen = open();

        choose(screen, "Radio", "Track info");
        host.settle();
        assertEquals(Arrays.asList("Radio\n\nTom & Jerry, live", "Stream",
                "The stream is online\nListeners: 12 (10 unique)\nPeak listeners: 25\nMaximum listeners: 100\nBitrate: 128 kbps",
                "Description", "A radio of tones"), info());

        // A web file's own tags are read by its uri.
        choose(screen, "Song", "Track info");
        host.settle();
        // The empty description adds no Description heading.
        assertEquals(Arrays.asList("Song", "Album", "Songs"), info());
    }

    @Test
    public void trackInfoWithoutAnAnswerShowsTheRowsOwnTitle() throws IOException {
        String unreachable;
        // The socket is closed when the try block ends, so a connection to its port is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            unreachable = "http://127.0.0.1:" + closed.getLocalPort();
        }
        savePlaylist("gone.wav", "Gone", "An asset that is not there", "file",
                unreachable, "Dead Radio", "Off the air", "live_stream",
                url("/broken"), "Broken Radio", "Its status page is missing", "live_stream");
        Audio627925 screen = open();

        choose(screen, "Gone", "Track info");
        host.settle();
        // A missing asset yields no tags, so only the row's title and description are shown.
        assertEquals(Arrays.asList("Gone", "Description", "An asset that is not there"), info());
        choose(screen, "Dead Radio", "Track info");
        host.settle();
        assertEquals(Arrays.asList("Dead Radio", "Description", "Off the air"), info());

        // A stream whose status page failed is not asked again.
        for (int i = 0; i < 2; i++) {
            choose(screen, "Broken Radio", "Track info");
            host.settle();
            assertEquals(Arrays.asList("Broken Radio", "Description", "Its status page is missing"), info());
        }
        // Only the first lookup reached the server.
        assertEquals(Arrays.asList("/broken/7.html"), requests);
    }

    @Test
    public void statusPagesAreReadOrRefused() {
        // A plain-text page needs no HTML wrapper, and the title keeps its commas.
        pages.put("/a/7.html", "3,0,4,50,2,64,Song, with, commas");
        // Three fields are too few to read, and a non-number among the counts is refused too.
        pages.put("/few/7.html", "<html><body>3,1,4</body></html>");
        pages.put("/word/7.html", "3,1,four,50,2,64,Song");
        List<ResolvedTrack> results = new ArrayList<>();
        // url("/a/") still asks for "/a/7.html", with no doubled slash; "/none" is answered 404.
        for (String stream : new String[] { url("/a/"), url("/few"), url("/word"), url("/none") }) {
            // Each task reports through results::add and is settled before the next starts, so
            // results stay in stream order.
            new ShoutcastInfoTask(results::add).execute(stream);
            host.settle();
        }

        ResolvedTrack a = results.get(0);
        assertEquals("Song, with, commas", a.getSongTitle());
        assertEquals(Arrays.asList(3, 0, 4, 50, 2, 64), Arrays.asList(a.currentListeners, a.status, a.peakListeners,
                a.maxListeners, a.uniqueListeners, a.bitrate));
        // Each refused page reports null rather than nothing.
        assertEquals(Arrays.asList(a, null, null, null), results);
        // The server sends its status page to browsers only.
        assertTrue(agent.startsWith("Mozilla"));
    }

    @Test
    public void cancellingTheProgressShowsNoInfo() throws IOException {
        pages.put("/slow/7.html", "1,1,1,10,1,64,Late");
        // The server now holds every answer until the latch is released.
        hold = new CountDownLatch(1);
        savePlaylist(url("/slow"), "Slow Radio", "", "live_stream");
        Audio627925 screen = open();

        choose(screen, "Slow Radio", "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // The cancel is handled on the main looper before the server is let go.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        host.settle();
        // No info dialog opened after the late answer.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void anotherScreensLookupOutlivesRecreationAndEndsWhenCancelled() {
        // This screen's own playlist already has a Noon Tone row, so no saved file is needed.
        controller = Robolectric.buildActivity(AudioplayerActivity.class, new Intent()).setup();
        host.settle();
        choose(controller.get(), "Noon Tone", "Track info");
        // Recreated while the lookup is in progress; the answer still reaches the new screen.
        controller.recreate();
        host.settle();
        assertEquals("Noon Tone", info().get(0));

        choose(controller.get(), "Noon Tone", "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // After the cancel, the finished lookup opens no dialog.
        host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void shareSendsTheRowsText() throws IOException {
        savePlaylist(url("/radio"), "Radio", "", "live_stream");
        Audio627925 screen = open();

        choose(screen, "Radio", "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to ", then the row's title, then its uri.
        assertEquals("Listening to Radio " + url("/radio"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<String> soundResults() {
        List<String> results = new ArrayList<>();
        // Listens for both outcomes of SetRingtoneService.
        IntentFilter filter = new IntentFilter(SOUND + "RINGTONE_SET");
        filter.addAction(SOUND + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after SOUND, for example "ERROR".
                results.add(intent.getAction().substring(SOUND.length()));
            }
        }, filter);
        return results;
    }

    @Test
    public void setsAnAssetAsEachKindOfSound() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> results = soundResults();
        Audio627925 screen = open();
        // The asset's bytes are read from the source tree to compare with the copy the service
        // writes.
        byte[] noon = Files.readAllBytes(Paths.get("src/main/assets/Audio627925/playlist_0/noon.wav"));

        // Each kind lists its menu label, its RingtoneManager type, the folder the copy must land
        // in, and the MediaStore flag that must be set.
        Object[][] kinds = {
            { "Set as ringtone", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE },
            { "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
            { "Set as alarm sound", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM },
        };
        for (Object[] kind : kinds) {
            choose(screen, "Noon Tone", (String) kind[0]);
            host.settle();
            // The new default sound for this kind, which must point at a MediaStore row.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, (Integer) kind[1]);
            try (Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA, (String) kind[3] }, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(kind[2], file.getParentFile().getName());
                assertArrayEquals(noon, Files.readAllBytes(file.toPath()));
                // The row carries the flag for this kind set to 1.
                assertEquals(1, row.getInt(1));
            }
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void soundChecksGiveTheirToasts() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three rows: a live stream, an asset that exists and one that does not.
        savePlaylist(url("/radio"), "Radio", "", "live_stream", "noon.wav", "Noon Tone", "", "file", "gone.wav", "Gone", "", "file");
        List<String> results = soundResults();
        Audio627925 screen = open();

        // Robolectric's storage starts out removed.
        choose(screen, "Noon Tone", "Set as alarm sound");
        // The storage check answers with a toast at once, before any work is queued.
        assertEquals("Unable to set the alarm sound: there is no storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A track that cannot be copied sets nothing.
        choose(screen, "Gone", "Set as alarm sound");
        host.settle();
        // The missing asset reaches the service and ends in one ERROR broadcast.
        assertEquals(Arrays.asList("ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        choose(screen, "Radio", "Set as notification sound");
        // A live stream is refused with a toast and sends no broadcast.
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // The phone is gone while the menu is open; a menu opened then offers no ringtone.
        ListView menu = menu(screen, "Noon Tone");
        // The phone type changes after this menu was built, so it still offers the ringtone item.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu.performItemClick(null, items(menu).indexOf("Set as ringtone"), 0);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        // A menu built now leaves out "Set as ringtone".
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share", "Play"),
                items(menu(screen, "Noon Tone")));

        host.settle();
        // Still only the earlier ERROR: the refused choices queued no work.
        assertEquals(Arrays.asList("ERROR"), results);
    }

    private void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void deniedPermissionsSetNothing() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // The write-settings op is set to errored, so the app may not change system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        List<String> results = soundResults();
        Audio627925 screen = open();

        // The user is sent to the system settings and comes back without allowing the change.
        choose(screen, "Noon Tone", "Set as alarm sound");
        assertEquals("Setting a sound needs permission to change system settings.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ok();
        // Pressing OK sends the screen to the system page for changing system settings.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // A cancelled return asks for no storage permission.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Allowed there, the storage permission is asked for next, and denied.
        choose(screen, "Noon Tone", "Set as alarm sound");
        ok();
        // Allowed before the result comes back, so the screen goes on to the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // The denial is fed straight into the screen's own result handler.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });

        host.settle();
        assertEquals(Arrays.asList(), results);
        // Nothing was set and no broadcast was sent.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
