package com.priverio.dalailmerdu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each time.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
