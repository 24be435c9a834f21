package com.priverio.dalailmerdu;

/**
 * A CancelableTask that is only a flag, read by the job as it goes.
 */
public class CancelFlag implements CancelableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
