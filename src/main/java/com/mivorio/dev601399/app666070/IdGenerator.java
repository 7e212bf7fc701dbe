package com.mivorio.dev601399.app666070;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives, so that PendingIntents made
 * from equal intents stay apart.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
