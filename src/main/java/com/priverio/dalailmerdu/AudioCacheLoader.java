/*
 * Loads an audio cache map from a named file on an IntentService worker thread and registers it
 * with AudioCacheService, then reports loaded, cancelled, file not found or error as a local
 * broadcast. A cancel intent is acted on in onStartCommand on the main thread by cancelling the
 * CancelableTask that the running load was given, and onDestroy does the same. Result broadcasts
 * copy the request's extras so a receiver can match a result to its request.
 */
package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by a new CancelFlag for each load, so a cancel affects only the load in progress or
     * the last one started; volatile because the main thread cancels it while the worker reads it.
     */
    private volatile CancelableTask cancelTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelTask != null) {
            cancelTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            // A cancel is handled here, before queueing, because the worker may be busy with the
            // very load it is meant to stop.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cancelTask != null) {
                    cancelTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        AudioCacheMap newCacheMap;

        // A cancel was acted on in onStartCommand; it has nothing to load or report.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty filename skips loading and falls through to the error broadcast at
        // the end.
        if (filename != null && filename.length() > 0) {
            cancelTask = new CancelFlag();
            try {
                newCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                newCacheMap.load(this, filename, cancelTask);
                // A cancelled map is discarded without being passed to registerCache.
                if (cancelTask.isCancelled()) {
                    Intent cancelledIntent = new Intent();

                    cancelledIntent.setAction(ACTION_BROADCAST_CANCELLED);
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The filename extra was present, so getExtras is non-null here.
                        cancelledIntent.putExtras(intent.getExtras());
                    }
                    cancelledIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(cancelledIntent);
                } else {
                    AudioCacheService.registerCache(filename, newCacheMap);
                    Intent loadedIntent = new Intent();

                    loadedIntent.setAction(ACTION_BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        loadedIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            } catch (FileNotFoundException e) {
                Intent notFoundIntent = new Intent();

                notFoundIntent.setAction(ACTION_BROADCAST_FILE_NOT_FOUND);
                notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    notFoundIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(notFoundIntent);
                return;
            } catch (IOException e) {
                // Other read failures are logged and fall through to the error broadcast.
                e.printStackTrace();
            }
        }
        Intent errorIntent = new Intent();

        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras may be absent here when the request had no filename, hence the null check.
        if (intent != null && intent.getExtras() != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private static final String EXTRA_FILENAME = "com.priverio.dalailmerdu.extra.FILENAME";
    private static final String ACTION_PREFIX = "com.priverio.dalailmerdu.AudioCacheLoader";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String ACTION_BROADCAST_LOADED = ACTION_PREFIX + ".broadcast.LOADED";
    public static final String ACTION_BROADCAST_CANCELLED = ACTION_PREFIX + ".broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_FILE_NOT_FOUND = ACTION_PREFIX + ".broadcast.FILE_NOT_FOUND";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
}
