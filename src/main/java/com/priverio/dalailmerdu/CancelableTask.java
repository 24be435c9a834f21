package com.priverio.dalailmerdu;

/**
 * A job that another thread can ask to stop.
 */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
