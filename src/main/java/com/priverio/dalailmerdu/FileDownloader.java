/*
 * Downloads are handled as an IntentService. onStartCommand records cancel requests in cancelTimes
 * at once on the calling thread. onHandleIntent works through download requests one at a time on
 * the worker thread. It checks that shared map before connecting, before each buffer read and
 * before renaming the finished file. Every broadcast copies the request's extras, so receivers can
 * match a report to its request. The outcome is sent only after the connection is closed and the
 * part file is cleaned up.
 */
package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, and
 * reports each step by local broadcast carrying the request's extras: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED, or ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_PREFIX = "com.priverio.dalailmerdu.FileDownloader";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.priverio.dalailmerdu.extra.FROM_URI";
    /**
     * The time a download was requested, or the time a cancel applies from. Both are compared in
     * isCancelled.
     */
    private static final String EXTRA_TIMESTAMP = "com.priverio.dalailmerdu.extra.TIMESTAMP";

    /**
     * When each uri was last cancelled. A download requested at or before that time is stopped,
     * whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, which would only see it after the running
        // download ends.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) && (intent.getStringExtra(EXTRA_FROM_URI) != null)) {
            // A cancel without a timestamp takes the current time, so it stops every request for
            // that uri made so far. A later cancel for the same uri replaces the earlier entry.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without a timestamp reads as 0, so any recorded cancel for its uri stops it.
        // For example, a cancel at 1000 stops a request made at 1000, but not one made at 1001.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra("com.priverio.dalailmerdu.extra.TO_PATH");
        // The bytes go to a part file that becomes the cache file only once complete.
        File part = new File(toPath + ".part");
        // If the request is cancelled before connecting or during the transfer and no error
        // occurs, result stays CANCELLED and that is what gets broadcast.
        String result = "CANCELLED", errorMessage = null;
        HttpURLConnection connection = null;

        try {
            if (!isCancelled(intent)) {
                send(broadcast(intent, "DOWNLOADING"));
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra("com.priverio.dalailmerdu.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                if (code != HttpURLConnection.HTTP_OK) {
                    errorMessage = getString(R.string.download_error_http, fromUri, code);
                } else if (isUnacceptable(type, intent.getStringArrayListExtra("com.priverio.dalailmerdu.extra.UNACCEPTABLE_MIME_TYPES"))) {
                    errorMessage = getString(R.string.download_error_type, fromUri, type);
                } else {
                    // An unknown length comes back as -1 and is clamped to 0, so receivers get
                    // TOTAL_BYTES 0 in that case.
                    long total = Math.max(connection.getContentLength(), 0), done = 0, lastProgress = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        // Cancellation is checked before each read. A cancelled transfer leaves a
                        // partial part file, which the finally block removes.
                        for (int count; !isCancelled(intent) && ((count = in.read(buffer)) >= 0); ) {
                            out.write(buffer, 0, count);
                            done += count;
                            // At most two progress reports a second.
                            if (System.currentTimeMillis() - lastProgress >= 500) {
                                lastProgress = System.currentTimeMillis();
                                send(broadcast(intent, "PROGRESS")
                                        .putExtra("com.priverio.dalailmerdu.extra.PROGRESS_BYTES", done)
                                        .putExtra("com.priverio.dalailmerdu.extra.TOTAL_BYTES", total));
                            }
                        }
                    }
                    if (!isCancelled(intent)) {
                        // A failed rename becomes an IOException, and the catch block turns it
                        // into an ERROR broadcast.
                        if (!part.renameTo(new File(toPath))) {
                            throw new IOException(toPath);
                        }
                        result = "DOWNLOADED";
                    }
                }
            }
        } catch (IOException e) {
            errorMessage = getString(R.string.download_error, fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the part file no longer exists, so this delete leaves the
            // cache file alone. Otherwise it removes the partial bytes.
            part.delete();
        }
        // A non-200 code, an unacceptable type or an IOException sets errorMessage, and ERROR then
        // wins over result.
        if (errorMessage != null) {
            send(broadcast(intent, "ERROR").putExtra("com.priverio.dalailmerdu.extra.ERROR_MESSAGE", errorMessage));
        } else {
            send(broadcast(intent, result));
        }
    }

    /**
     * The MIME type without its parameters is compared, ignoring case.
     */
    private static boolean isUnacceptable(String type, ArrayList<String> unacceptableTypes) {
        if ((type == null) || (unacceptableTypes == null)) {
            return false;
        }
        // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before the comparison.
        String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String unacceptable : unacceptableTypes) {
            if (mimeType.equals(unacceptable.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(ACTION_PREFIX + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, which includes FROM_URI and TIMESTAMP.
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
