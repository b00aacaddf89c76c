/*
 * Hands out increasing request codes, starting at 1, from one shared atomic counter, so concurrent
 * callers never receive the same code.
 */
package com.norberex.dev.alldj.slowremix.Song;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new, so one PendingIntent never replaces another.
 */
public final class PendingIntentIds {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private PendingIntentIds() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
