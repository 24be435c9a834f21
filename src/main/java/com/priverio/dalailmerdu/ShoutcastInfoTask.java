package com.priverio.dalailmerdu;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page, {@code <stream>/7.html}. Its body, maybe wrapped in HTML, is
 * the current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate
 * and song title, comma separated; the song title may hold commas itself. The result is null when
 * the page cannot be had or is not such a line.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 15000;
    /** More than a status line takes; a server that sends its stream instead is read no further. */
    private static final int MAX_CHARS = 8192;

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResolvedTrack doInBackground(String... params) {
        String stream = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream + (stream.endsWith("/") ? "" : "/") + "7.html").openConnection();
            // The server gives the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                StringBuilder body = new StringBuilder();
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[1024];
                    for (int count; (body.length() < MAX_CHARS) && ((count = reader.read(buffer)) > 0); ) {
                        body.append(buffer, 0, count);
                    }
                }
                return parse(body.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static ResolvedTrack parse(String body) {
        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ResolvedTrack track = new ResolvedTrack(fields[6].trim(), true);
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.status = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            return track;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
