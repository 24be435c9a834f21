package com.priverio.dalailmerdu;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class DelayedRunnable implements Runnable {
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public DelayedRunnable(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL);
    }
}
