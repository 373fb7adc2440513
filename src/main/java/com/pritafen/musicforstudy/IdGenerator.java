/*
 * A single atomic counter is shared by all callers, so concurrent calls get distinct values; past
 * Integer.MAX_VALUE it wraps to negative numbers and carries on.
 */
package com.pritafen.musicforstudy;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call. The count starts at a random number, so
 * codes of an earlier run of the app, whose PendingIntents may still exist, are unlikely to recur.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger(new Random().nextInt());

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
