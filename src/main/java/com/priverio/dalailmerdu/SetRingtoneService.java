package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (extras AUDIO_ITEM,
 * AUDIO_FOLDER and RINGTONE_TYPE): copies it, an asset of the playlist's folder or a file or web
 * uri, to the shared folder of that sound type, registers the copy with the media store, makes it
 * the default sound of that type and broadcasts RINGTONE_SET locally, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.priverio.dalailmerdu.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    /**
     * Copies the track to the shared folder of the sound type and registers it there as that kind
     * of sound.
     * @return the copy's media store uri
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(kind, true);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store makes the file in the folder and gives out a stream to fill it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // A copy set before under the same name is registered afresh.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
                resolver.delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getPath() });
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                uri = resolver.insert(table, values);
            }
        }
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
    }
}
