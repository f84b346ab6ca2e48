/*
 * Static source of process-wide request codes.
 */
package com.evlerel.kuamieugene;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call.
 */
final class RequestCodes {
    /**
     * Starts at 1000, so the first call returns 1001. incrementAndGet keeps the codes distinct
     * across threads.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
