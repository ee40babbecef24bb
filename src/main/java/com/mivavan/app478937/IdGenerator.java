package com.mivavan.app478937;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique in this process, for notification and pending intent requests. */
public final class IdGenerator {
    /**
     * Ids start above 1000: the first next() returns 1001.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers get distinct ids.
        return lastId.incrementAndGet();
    }
}
