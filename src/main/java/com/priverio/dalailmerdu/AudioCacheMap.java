package com.priverio.dalailmerdu;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: an entry per source uri, kept in the order the entries were made. Its files
 * lie in one directory of the app's external files folder, each named after its uri and the last
 * segment of the uri's path. Past its capacity the oldest entry that is neither in use nor in progress is
 * dropped, and its file deleted. The map is saved to, and loaded from, a file in the app's files
 * folder.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "Android/data/com.priverio.dalailmerdu/files/audio_cache";

    public StatusCallback statusCallback;
    public FileDeleteCallback fileDeleteCallback;

    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileDeleteCallback fileDeleteCallback) {
        this.capacity = capacity;
        this.fileDeleteCallback = fileDeleteCallback;
    }

    /**
     * Adds the entries of the named file in the app's files folder, and stops early once the task
     * is cancelled.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or is not a cache file
     */
    public void load(Context context, String fileName, CancelableTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0 && !task.isCancelled(); ) {
                bytes.write(buffer, 0, count);
            }
        }
        if (task.isCancelled()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext() && !task.isCancelled(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.inUse = entry.getBoolean("inUse");
                item.fileName = entry.getString("fileName");
                item.subFolder = entry.getString("subFolder");
                item.size = entry.getInt("size");
                item.position = entry.getInt("position");
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + fileName, e);
        }
    }

    /**
     * Writes the entries to the named file in the app's files folder.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("inUse", item.inUse)
                        .put("fileName", item.fileName)
                        .put("subFolder", item.subFolder)
                        .put("size", item.size)
                        .put("position", item.position));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Takes in the other map's entries; where both hold a uri, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            trim();
        }
    }

    public synchronized boolean hasCacheEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * The path of the entry's file; for a key without an entry, the path its file would get, so a
     * bare file name gives that file in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String subFolder = (item != null) ? item.subFolder : "";
        File folder = subFolder.isEmpty() ? new File(getDirectory()) : new File(getDirectory(), subFolder);
        return new File(folder, (item != null) ? item.fileName : fileNameOf(key)).getPath();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Makes the entry when there is none. A change of status goes to the status callback.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    public synchronized String getSubFolder(String key) {
        return getItem(key).subFolder;
    }

    public void setSubFolder(String key, String subFolder) {
        entry(key).subFolder = subFolder;
    }

    public void setInUse(String key, boolean inUse) {
        entry(key).inUse = inUse;
    }

    /**
     * The entry itself, or the empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isInProgress(String key) {
        CacheItem.Status status = getItem(key).status;
        return (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
    }

    public void setSize(String key, int size) {
        entry(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public void setPosition(String key, int position) {
        entry(key).position = position;
    }

    /**
     * The name the address gives the entry's file, without the part that tells files apart. A bare
     * file name is taken as it is, with any '#', '?' or '%' in it.
     */
    public String getDisplayName(String key) {
        return AudioCacheService.fileNameOf(key.contains("://") ? Uri.parse(key).getPath() : key);
    }

    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameOf(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    private String fileNameOf(String key) {
        // An address's file is told apart by the address, so addresses that end in the same name
        // keep a file each.
        String name = getDisplayName(key);
        return key.contains("://") ? Integer.toHexString(key.hashCode()) + "_" + name : name;
    }

    /**
     * Drops the oldest entries that are neither in use nor in progress until the map is within its
     * capacity, deleting their files off the main thread.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        while ((items.size() > capacity) && entries.hasNext()) {
            final String key = entries.next().getKey();
            if (!items.get(key).inUse && !isInProgress(key)) {
                final String path = getFilePath(key);
                entries.remove();
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (fileDeleteCallback != null) {
                                fileDeleteCallback.onFileDeleted(key, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }
}
