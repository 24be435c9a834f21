/*
 * Keeps an in-memory map of cached audio items for one named cache file and hands each long job to
 * another service by intent: downloads to FileDownloader, saves to AudioCacheSaver, loads to
 * AudioCacheLoader, and records for other cache files to AudioCacheUpdater. Work comes in through
 * onStartCommand actions or through bound calls on the public methods. Each job's outcome comes
 * back as a local broadcast to one of four inner receivers, which update the current map and
 * re-broadcast AudioCache events to the app. Maps are kept in a static registry keyed by cache
 * file name, so they outlive a single service instance. While downloads run, the service stays
 * started and in the foreground; when the last one ends, unsaved changes are saved and the service
 * stops itself.
 */
package com.priverio.dalailmerdu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final getters and setters further down each forward to currentCache and return a
 * neutral value (empty string, CacheItem.empty() or false) when no map is set.
 */
public class AudioCacheService extends Service implements PlaylistAdapterHelper {
    /**
     * Set in onCreate and used for every receiver registration and every outgoing broadcast, so
     * nothing here may broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each download() call that gets past the pending check raises this count. The downloader and
     * updater receivers lower it, clamped at 0, and call stopForegroundNotification only when it
     * reaches 0.
     */
    private int foregroundCount;
    /**
     * Creates the channel on Android O and later, and posts progress updates under the same id
     * that startForeground uses, so each update replaces the foreground notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update only changes
     * text and bar on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The channel created in onCreate and the builder must use the same id, or the notification
     * has no channel on Android O and later.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * SharedPreferences file that holds the not-found flags written by markNotFound.
     */
    private static final String PREF_FILE = "AudioCacheService";

    /**
     * Download URIs that download() started or that a DOWNLOADING broadcast reported. It is null
     * while empty: each receiver resets it to null once its last key is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file whose save or load is in flight, or "" when idle. startSaving and
     * startLoading refuse a second job for the same name until the matching receiver clears the
     * field.
     */
    private String savingFileName, loadingFileName;
    /**
     * A load waiting for the current save to end; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoading empties it when it picks that name.
     */
    private String queuedFileName = "";
    /**
     * Name of the cache file that currentCache belongs to; "" means the map is not yet tied to a
     * file. SAVE_CACHE and LOAD_CACHE fall back to it, and the receivers compare incoming names
     * with it.
     */
    private String currentFileName = "";

    /**
     * Field initializers run before this body, so the first AudioCacheMap already exists when
     * onCreate runs.
     */
    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Low importance, secret on the lock screen
        // and no badge, light or vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;

            channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A field initializer normally sets the map already; a new one is built here only when it
        // is missing or is the shared EMPTY map, so an existing map keeps its entries.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), mapCallback);
        }
        // With this listener attached, each status change stamps lastStatusChangeTime and is
        // re-broadcast as STATUS_CHANGE.
        currentCache.statusCallback = cacheStatusListener;

        // The null checks keep each receiver registered at most once; onDestroy unregisters them
        // and sets them back to null.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.priverio.dalailmerdu.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.priverio.dalailmerdu.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.priverio.dalailmerdu.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.priverio.dalailmerdu.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.priverio.dalailmerdu.FileDownloader.broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still
            // match, since a local broadcast matches only when all of its categories are in the
            // filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.priverio.dalailmerdu.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.priverio.dalailmerdu.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.priverio.dalailmerdu.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.priverio.dalailmerdu.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.priverio.dalailmerdu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.priverio.dalailmerdu.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.priverio.dalailmerdu.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.priverio.dalailmerdu.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.priverio.dalailmerdu.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.priverio.dalailmerdu.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands are dispatched by action string. START and SET_ITEM do nothing here; a START
        // intent only makes the service a started one.
        String action = intent.getAction();
        String filename;

        if (action.equals("com.priverio.dalailmerdu.AudioCache.action.START")) {
        } else if (action.equals("com.priverio.dalailmerdu.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
            //if filename is empty use the current cache
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status or a kept position changed
            // after the last confirmed save. Without it, the cache is always saved.
            if (!intent.getBooleanExtra("com.priverio.dalailmerdu.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.priverio.dalailmerdu.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
            //if filename is empty use the current cache
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // startLoading ignores an empty name and a name whose load is already in flight.
            startLoading(filename);
        } else if (action.equals("com.priverio.dalailmerdu.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.priverio.dalailmerdu.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false; a missing FROM_URI makes download() return
            // false without starting anything.
            download(intent.getStringExtra("com.priverio.dalailmerdu.extra.FROM_URI"),
                    intent.getBooleanExtra("com.priverio.dalailmerdu.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.priverio.dalailmerdu.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.priverio.dalailmerdu.extra.AUTOPLAY_INTENT") );
        } else if (action.equals("com.priverio.dalailmerdu.AudioCache.action.DELETE")) {
            // deleteCachedFile only acts when the current map has an entry for the URI and storage
            // is writable.
            deleteCachedFile(intent.getStringExtra("com.priverio.dalailmerdu.extra.FROM_URI"));
        }

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Called once per download that download() starts, so each call must be balanced by one
     * decrement in a receiver.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        // PROGRESS updates notify under the same id and so replace this notification rather than
        // adding another.
        startForeground(R.id.audio_download_notification, notification);
        // Started, the service outlives its unbound callers until the last download has ended.
        startService(new Intent("com.priverio.dalailmerdu.AudioCache.action.START", null, this, AudioCacheService.class));
    }

    /**
     * Once the last download has ended: the save runs while the service is still in the
     * foreground, then the foreground state ends and the service is no longer started.
     */
    private void stopForegroundNotification() {
        saveIfUnsaved();
        stopForeground(true);
        // stopSelf ends only the started state; while clients are still bound, the service lives
        // on until they unbind.
        stopSelf();
    }

    /**
     * Writes the current map under currentFileName only when it has unsaved changes; startSaving
     * also skips an empty name, so a map not yet tied to a file is not saved here.
     */
    private void saveIfUnsaved() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * The name may differ from currentFileName, which lets a SAVE_CACHE command write the current
     * map under another file name.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Example: two startSaving("a") calls before SAVED arrives start AudioCacheSaver once, because
     * savingFileName stays "a" until the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private void startSaving(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 &&
                audioCache != null &&
                !filename.equals(savingFileName)) {
            Intent saveIntent;

            saveIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the name, so the map is registered under that name before
            // the intent goes out, where lookupCache can reach it.
            registerCache(filename,  audioCache);
            saveIntent.putExtra("com.priverio.dalailmerdu.extra.FILENAME", filename);
            savingFileName = filename;

            // From Android O a background app may not start a plain service;
            // startForegroundService allows it, and the started service then has to call
            // startForeground itself within the system's time limit.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Unlike mergeAndDelete, this path records the name in loadingFileName, so a repeated request
     * for the same file is dropped until the loader receiver clears it.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent loadIntent;

            loadIntent =  new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.priverio.dalailmerdu.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadIntent);
            // The queued load for this name is now running, so the queue is emptied and the load
            // is not started again after the next save.
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Static, so maps outlive a single service instance; created on first registerCache as a
     * ConcurrentHashMap because the public static methods may be called from any thread.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the name, and an empty name is ignored. These checks matter because
     * ConcurrentHashMap throws on null keys and null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null when the name is empty, the registry was never created or the name is not
     * registered; switchCache treats null as "start a fresh map and load the file".
     */
    public static AudioCacheMap lookupCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                cache = cacheRegistry.get(filename);
            }
        }
        return cache;
    }

    /**
     * A flag key is this prefix plus the cache file name; for example, file "old.cache" is flagged
     * under "notfound_old.cache".
     */
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Flags a cache file as having nothing left to merge, after a merge-and-delete has used it or
     * the loader reported it missing. apply() writes in the background, and nothing in this class
     * clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences;

            preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor;

                editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False when the name is empty or the key was never written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences;

            preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean(PREF_NOT_FOUND_PREFIX + filename, false);
            }
        }
        return result;
    }

    /**
     * Has the loader read another cache file in merge-and-delete mode; when it is LOADED, the
     * loader receiver folds the current map into it and deletes the file. Flagged files and the
     * current file are skipped, and loadingFileName is not set, so repeated calls are not
     * deduplicated.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 &&
                !isMarkedNotFound(this, filename) &&
                !filename.equals(currentFileName)) {
            Intent loadIntent;

            loadIntent =  new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.priverio.dalailmerdu.extra.FILENAME", filename);
            loadIntent.putExtra("com.priverio.dalailmerdu.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Used by selectCache before it leaves a named map, so that map's entries reach disk and it
     * stays reachable under its own name through lookupCache.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * If the name is not registered, a fresh map becomes current right away and the file is
     * loaded in the background. The LOADED broadcast then calls back here with merge enabled.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = lookupCache(filename);

        if (cache == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCapacity(), mapCallback);
            // With merge set, the fresh map starts with the entries gathered so far.
            if (merge && (previous != null)) {
                currentCache.merge(previous);
            }
            currentCache.statusCallback = cacheStatusListener;
            registerCache(filename, currentCache);
            startLoading(filename);
        } else {
            // A map taken from the registry may still hold callbacks of an earlier instance, or
            // null ones after onDestroy, so this instance's callbacks are attached again.
            cache.fileDeleteCallback = mapCallback;
            cache.statusCallback = cacheStatusListener;
            // With merge set, the current entries are merged into the registered map; the identity
            // check keeps a map from being merged into itself.
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, so a later LOADED broadcast for this name passes the equals check
        // in the loader receiver.
        currentFileName = filename;
    }

    /**
     * Examples: current name "" and selectCache("a") switches with merge, so entries gathered
     * before any file was chosen move into "a". Current "a" and selectCache("b") first saves "a",
     * then switches without merge, so "a"'s entries stay in "a". selectCache("a") while on "a"
     * does nothing, and an empty name is ignored.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0)
                    switchCache(filename, true);
                else {
                    persistCurrent();
                    switchCache(filename, false);
                }
            } else {
                switchCache(filename, false);
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/', or the
     * whole path when there is neither. null gives "".
     */
    static String fileNameOf(String path) {
        String filename = "";
        int slashPos, backslashPos;

        if (path == null)
            return filename;

        slashPos = path.lastIndexOf('/');
        backslashPos = path.lastIndexOf('\\');
        // A '/' anywhere takes precedence: "a\\b/c" gives "c", but "a/b\\c" gives "b\\c" because
        // the later backslash is not checked.
        if (slashPos < 0)
            slashPos = backslashPos;
        if (slashPos >= 0) {
            filename = path.substring(slashPos + 1);
        } else
            filename = path;

        return filename;
    }

    /**
     * Both times start at 0, so a new instance reports no unsaved changes until some status or
     * kept position changes.
     */
    private boolean hasUnsavedChanges() {
        // Example: a status change at t=100 after a save confirmed at t=90 gives true; SAVED
        // arriving at t=150 sets lastSaveTime to 150 and gives false again.
        return lastStatusChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use; adding a key twice keeps one entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or while no set exists, which is how the receivers leave an emptied
     * set.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Downloads without overwrite or autoplay; the result has the same meaning as download()'s.
     */
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps repeated notify calls silent, and setOngoing keeps the
            // notification from being swiped away while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. It returns false when there is no map, the URI is null or empty, or
     * storage is not writable.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPendingDownload(fromURI)) {
            result = true; //already in progress
        } else {
            if (currentCache != null && fromURI != null && fromURI.length() > 0) {
                // Without overwrite, an entry whose file still exists ends here as READY. An entry
                // whose file is gone falls through and is downloaded again.
                if (!overwrite && currentCache.hasCacheEntry(fromURI)) {
                    String toPath = currentCache.getFilePath(fromURI);
                    File file = new File(toPath);

                    if (file.exists()) {
                        currentCache.setStatus(fromURI, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromURI, toPath);
                        result = true;
                    }
                }
                if (!result) {
                    if (CacheSettings.isStorageWritable()) {
                        Intent intent;
                        String subFolder, fileDir;

                        intent = new Intent(this, FileDownloader.class);
                        // QUEUED is set before the download starts, so cancelDownload can already
                        // cancel it while it waits.
                        currentCache.setStatus(fromURI, CacheItem.Status.QUEUED);
                        fileDir = currentCache.getDirectory();
                        File dir = new File(fileDir);
                        // mkdirs returns false when the directory already exists; the result is
                        // not checked.
                        dir.mkdirs();
                        subFolder = currentCache.getSubFolder(fromURI);
                        // The subfolder is stored on the entry before TO_PATH is read from
                        // getFilePath below.
                        currentCache.setSubFolder(fromURI, subFolder);
                        intent.putExtra("com.priverio.dalailmerdu.extra.FROM_URI", fromURI);
                        intent.putExtra("com.priverio.dalailmerdu.extra.TO_PATH", currentCache.getFilePath(fromURI));
                        intent.putExtra("com.priverio.dalailmerdu.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.priverio.dalailmerdu.extra.AUTOPLAY", autoplay);
                        // The cache name travels with the download, so the receivers can tell
                        // whether the result belongs to the current map or must go to
                        // AudioCacheUpdater for another file.
                        intent.putExtra("com.priverio.dalailmerdu.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.priverio.dalailmerdu.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            intent.putExtra("com.priverio.dalailmerdu.extra.AUTOPLAY_INTENT", autoplayIntent);
                        // The overwrite argument only decides whether the cached-file check above
                        // runs; the downloader intent always carries false.
                        intent.putExtra("com.priverio.dalailmerdu.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableHeader = new ArrayList<>();

                        unacceptableHeader.add("text/html");
                        intent.putStringArrayListExtra("com.priverio.dalailmerdu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableHeader);
                        // Foreground starts before the downloader and raises foregroundCount by
                        // one per call. Example: two downloads give 2; the first DOWNLOADED lowers
                        // it to 1, and the second to 0, which saves and stops.
                        startForegroundNotification(getNotificationBuilder().setContentText("").build());
                        startService(intent);
                        // Marked pending only after the downloader has been started, so a repeated
                        // call for this URI now returns true without a second download.
                        addPendingDownload(fromURI);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. foregroundCount is lowered when the
     * downloader's CANCELLED broadcast comes back, not here.
     */
    public final void cancelDownload(String fromURI) {
        if (currentCache != null) {
            if (fromURI != null && fromURI.length() > 0) {
                CacheItem.Status status = currentCache.getStatus(fromURI);

                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent cancelIntent;

                    cancelIntent = new Intent("com.priverio.dalailmerdu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.priverio.dalailmerdu.extra.FROM_URI", fromURI);
                    cancelIntent.putExtra("com.priverio.dalailmerdu.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.priverio.dalailmerdu.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true once the map has an entry and storage is writable, even when the path is empty
     * or the later delete fails; a failure is reported through an ERROR broadcast instead.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        boolean result = false;

        if (currentCache != null &&
                fromURI != null && fromURI.length() > 0 &&
                CacheSettings.isStorageWritable() &&
                currentCache.hasCacheEntry(fromURI)) {
            final String path = currentCache.getFilePath(fromURI);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // The delete may end after this service is destroyed, so the callback resets
                    // the entry in the map that it was started for.
                    final AudioCacheMap cache = currentCache;
                    // FileDeleteTask runs the delete off the calling thread and reports the result
                    // to this callback.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cache.setInUse(fromURI, false);
                                cache.setStatus(fromURI, CacheItem.Status.READY);
                                broadcastDeleted(fromURI, path);
                            } else {
                                broadcastErrorMessage(fromURI,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // With no file left to delete, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setInUse(fromURI, false);
                    currentCache.setStatus(fromURI, CacheItem.Status.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * "" when no map is set.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * CacheItem.empty() stands in when there is no map, so callers need not check for null.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * false when no map is set, like hasCacheEntry below.
     */
    public final boolean isInProgress(String fromURI) {
        if (currentCache != null) {
            return currentCache.isInProgress(fromURI);
        }
        return false;
    }

    public final boolean hasCacheEntry(String fromURI) {
        if (currentCache != null) {
            return currentCache.hasCacheEntry(fromURI);
        }
        return false;
    }

    public final void setInUse(String fromURI, boolean inUse) {
        if (currentCache != null) {
            currentCache.setInUse(fromURI, inUse);
        }
    }

    public final void setSize(String fromURI, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromURI, size);
        }
    }

    public final void setStatus(String fromURI, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromURI, status);
        }
    }

    public final void setSizeAndStatus(String fromURI, int size, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromURI, size, status);
        }
    }


    /**
     * Keeps where playback of a track stopped, in milliseconds.
     */
    public final void setPosition(String key, int position) {
        if (currentCache != null) {
            currentCache.setPosition(key, position);
            // A kept position is saved like a status change.
            lastStatusChangeTime = System.currentTimeMillis();
        }
    }

    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    /**
     * Starts from "" so that the result is not null when no map is set.
     */
    public final String getDisplayName(String key) {
        String name = "";

        if (currentCache != null) {
            name = currentCache.getDisplayName(key);
        }
        return name;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind hands out this service instance, so clients call its public
        // methods directly.
        ServiceBinder<AudioCacheService> binder;

        binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true; //allow re-binding
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the save below, so the saver's later SAVED broadcast
        // no longer reaches this instance and lastSaveTime is not updated.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight name also lets the saveIfUnsaved call below start a save for
            // a file that was still being saved.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is cleared, since the save reads it.
        saveIfUnsaved();

        if (currentCache != null) {
            // The map may stay in the static registry, so its callbacks are detached and no longer
            // call into this destroyed instance.
            currentCache.statusCallback = null;
            currentCache.fileDeleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    //******************* Broadcast receivers *******************
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            int count;
            String key, path;
            boolean isCurrent;
            String filename;

            action = intent.getAction();
            filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFileName "a", a broadcast naming "a" is current; one naming "b"
            // is handled only while the current map has its key in progress.
            isCurrent = filename != null && filename.equals(currentFileName);

            if ("com.priverio.dalailmerdu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.priverio.dalailmerdu.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrent || currentCache.isInProgress(key))) {
                    path = intent.getStringExtra("com.priverio.dalailmerdu.extra.TO_PATH");

                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Recorded as pending so that download() for the same URI reports it as
                    // running, even when another instance started it.
                    addPendingDownload(key);

                    Intent downloadingIntent;

                    downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.priverio.dalailmerdu.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.priverio.dalailmerdu.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.priverio.dalailmerdu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.priverio.dalailmerdu.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Reached when the download belongs to the current map or its key is in
                    // progress there; the forwarding below depends only on isCurrent.
                    if (isCurrent || currentCache.isInProgress(key)) {
                        path = intent.getStringExtra("com.priverio.dalailmerdu.extra.TO_PATH");

                        currentCache.setInUse(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.priverio.dalailmerdu.extra.AUTOPLAY", false)) {
                            // Autoplay is triggered by the caller's PendingIntent; one that was
                            // already cancelled is ignored.
                            PendingIntent pi = intent.getParcelableExtra("com.priverio.dalailmerdu.extra.AUTOPLAY_INTENT");

                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException cx) {}
                            }
                        }
                        // isPendingDownload must be read before the key is removed below; in the
                        // other order, count would be 0 and foregroundCount would never drop for
                        // this download.
                        count = isCurrent || isPendingDownload(key) ? 1 : 0;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast before a possible stop, so listeners hear of the
                        // file before the final save and stopSelf.
                        broadcastDownloaded(key, path);
                        if (count == 1) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                stopForegroundNotification();
                            }
                        }
                    }
                    // The broadcast named another cache file, so AudioCacheUpdater records the
                    // result in that file; this also runs when the branch above updated the
                    // current map.
                    if (!isCurrent) {
                        path = intent.getStringExtra("com.priverio.dalailmerdu.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent;

                            updaterIntent = new Intent("com.priverio.dalailmerdu.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All downloader extras are copied first, so AUTOPLAY and its
                                // PendingIntent go along; the three puts below then set the names
                                // the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.priverio.dalailmerdu.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.priverio.dalailmerdu.extra.KEY", key);
                            updaterIntent.putExtra("com.priverio.dalailmerdu.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }else if ("com.priverio.dalailmerdu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.priverio.dalailmerdu.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrent || currentCache.isInProgress(key))) {
                    long progress, total;
                    String fileName;
                    Notification notification;

                    // Both byte counts default to 0 when the downloader leaves them out.
                    progress = intent.getLongExtra("com.priverio.dalailmerdu.extra.PROGRESS_BYTES", 0);
                    total = intent.getLongExtra("com.priverio.dalailmerdu.extra.TOTAL_BYTES", 0);
                    path = intent.getStringExtra("com.priverio.dalailmerdu.extra.TO_PATH");
                    // The text is the map's display name for the key; the path extra is only
                    // checked for presence.
                    fileName = path != null ? currentCache.getDisplayName(key) : "";
                    notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as startForeground, so the foreground notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.priverio.dalailmerdu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.priverio.dalailmerdu.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentCache.isInProgress(key)) {
                        // The status is set for any accepted key, but pending and foregroundCount
                        // change only for current-file or pending downloads.
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                        // Same balancing rule as for DOWNLOADED: each started download lowers the
                        // count once, clamped at 0.
                        if (isCurrent || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                stopForegroundNotification();
                            }
                        }
                    }
                }
            } else if ("com.priverio.dalailmerdu.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.priverio.dalailmerdu.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentCache.isInProgress(key)) {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage;

                        // A message from the downloader is re-broadcast in the FILE extra; without
                        // one, the generic broadcastError is sent.
                        errorMessage = intent.getStringExtra("com.priverio.dalailmerdu.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent;

                            errorIntent = new Intent();
                            errorIntent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.priverio.dalailmerdu.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Balances foregroundCount like CANCELLED does, so a failed download still
                        // lets the service stop.
                        if (isCurrent || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                stopForegroundNotification();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the name in savingFileName; a broadcast for any other name leaves
     * all state unchanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.priverio.dalailmerdu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is stamped when SAVED arrives. A change stamped while the save
                    // ran (say at t=120 for a save that started at t=100 and ended at t=150) also
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent;

                    savedIntent = new Intent();
                    savedIntent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.priverio.dalailmerdu.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets a later save of the same file start again.
                    savingFileName = "";
                    // A load queued behind this save starts only now, after the save has ended.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.priverio.dalailmerdu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled or failed save clears the name but leaves lastSaveTime alone, so
                    // the changes still count as unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.priverio.dalailmerdu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loaded maps to the service: a normal load becomes the current map, while a
     * merge-and-delete load absorbs the current map and its file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.priverio.dalailmerdu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.priverio.dalailmerdu.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                // A null lookup leaves everything unchanged and broadcasts
                                // nothing.
                                AudioCacheMap cache = lookupCache(filename);

                                if (cache != null) {
                                    cache.fileDeleteCallback = mapCallback;
                                    cache.statusCallback = cacheStatusListener;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current.
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    // The loaded map is registered under the current name, in
                                    // place of the map that was current before.
                                    registerCache(currentFileName, currentCache);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the result of the delete is ignored.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();

                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onDeleteResult(boolean success) {}
                                        }).execute(path);
                                    }
                                    // The flag makes mergeAndDelete skip this file from now on.
                                    // Removing the registry entry unties the old name from what is
                                    // now the current map.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheRegistry != null) {
                                            cacheRegistry.remove(filename);
                                        }
                                    }
                                    // The merged map differs from what is on disk, so it is
                                    // stamped as changed and the next saveIfUnsaved writes it
                                    // under the current name.
                                    lastStatusChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // Applied only if the file is still current. A load for a name the user
                        // has left is dropped, and loadingFileName then stays set.
                        if (filename.equals(currentFileName)) {
                            // switchCache merges the entries gathered while loading into the map
                            // registered under this name.
                            switchCache(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastStatusChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.priverio.dalailmerdu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
                if (filename != null &&
                        filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.priverio.dalailmerdu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
                // In merge mode a missing file is flagged, so mergeAndDelete does not ask for it
                // again; in normal mode it is an error only for the file being loaded.
                if (intent.getBooleanExtra("com.priverio.dalailmerdu.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null &&
                            filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.priverio.dalailmerdu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.FILENAME");
                // Merge-mode errors are ignored and set no flag, so a later mergeAndDelete tries
                // the file again.
                if (!intent.getBooleanExtra("com.priverio.dalailmerdu.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null &&
                            filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for another cache file; here
     * the KEY extra holds the download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            int count;

            if ("com.priverio.dalailmerdu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String path;

                    path = intent.getStringExtra("com.priverio.dalailmerdu.extra.PATH");

                    // Autoplay fires here from the extras that the downloader receiver copied into
                    // the updater intent.
                    if (intent.getBooleanExtra("com.priverio.dalailmerdu.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.priverio.dalailmerdu.extra.AUTOPLAY_INTENT");

                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException cx) {}
                        }
                    }
                    // Only a download still pending lowers foregroundCount. The downloader
                    // receiver may already have removed it, and then only DOWNLOADED is broadcast.
                    if (isPendingDownload(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(filename, path);
                        count = foregroundCount;

                        // Clamped at 0: with foregroundCount already 0 it stays 0, and the service
                        // still saves and stops.
                        count--;
                        if (count <= 0)
                            count = 0;
                        foregroundCount = count;
                        if (count <= 0) {
                            stopForegroundNotification();
                        }
                    } else {
                        broadcastDownloaded(filename, path);
                    }
                }
            } else if ("com.priverio.dalailmerdu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.KEY");
                // A cancelled or failed update ends a pending download like a finished one, so
                // foregroundCount is still balanced.
                if (filename != null && filename.length() > 0 && isPendingDownload(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    count = foregroundCount;

                    count--;
                    if (count <= 0)
                        count = 0;
                    foregroundCount = count;
                    if (count <= 0) {
                        stopForegroundNotification();
                    }
                }
            } else if ("com.priverio.dalailmerdu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.priverio.dalailmerdu.extra.KEY");
                if (filename != null && filename.length() > 0 && isPendingDownload(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    count = foregroundCount;

                    count--;
                    if (count <= 0)
                        count = 0;
                    foregroundCount = count;
                    if (count <= 0) {
                        stopForegroundNotification();
                    }
                }
            }
        }
    }

    //******************* Broadcasters *******************
    final void broadcastDownloaded(String key, String path) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priverio.dalailmerdu.extra.FROM_URI", key);
        intent.putExtra("com.priverio.dalailmerdu.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already present, so listeners can
     * tell that no transfer took place.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priverio.dalailmerdu.extra.FROM_URI", key);
        intent.putExtra("com.priverio.dalailmerdu.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete, with the name of
     * the file that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priverio.dalailmerdu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; the filename extra says which file it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priverio.dalailmerdu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the asynchronous delete and by the map's delete callback with the URI and the
     * removed path.
     */
    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priverio.dalailmerdu.extra.FROM_URI", fromURI);
        intent.putExtra("com.priverio.dalailmerdu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error that carries neither a URI nor a message.
     */
    final void broadcastError() {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priverio.dalailmerdu.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastErrorMessage(String fromURI, String errorMessage) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priverio.dalailmerdu.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.priverio.dalailmerdu.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    //******************* Listeners *******************
    private StatusCallback cacheStatusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamped first, so hasUnsavedChanges is already true while listeners react to the
            // broadcast.
            lastStatusChangeTime = System.currentTimeMillis();

            Intent intent;

            intent = new Intent();
            intent.setAction("com.priverio.dalailmerdu.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant name.
            intent.putExtra("com.priverio.dalailmerdu.extra.STATUS", status.name());
            intent.putExtra("com.priverio.dalailmerdu.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Each receiver field is null while its receiver is not registered; onCreate and onDestroy use
     * that to register and unregister it only once.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Reports file deletes done by the map as DELETED or as ERROR with a readable message; it is
     * attached to every map this service creates or adopts.
     */
    private AudioCacheMap.FileDeleteCallback mapCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file,
                                path));
            }
        }
    };

    /**
     * Instance initializers run in declaration order, so mapCallback and cacheStatusListener,
     * declared above, are already set when this map is built.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), mapCallback);

    /**
     * The same capacity is used for every AudioCacheMap created in this class.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * The status callback forwards each change here too when it is not null.
     */
    private StatusCallback statusListener;
    /**
     * Millisecond timestamps from System.currentTimeMillis; both start at 0, and hasUnsavedChanges
     * compares them.
     */
    private long lastStatusChangeTime, lastSaveTime;
}
