package org.velreria.app08;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a fresh one on each call so that PendingIntents differing only
 * in their extras are not merged. Seeded from the clock so that codes also differ from those of an
 * earlier run of the process.
 */
final class RequestCode {

    private static final AtomicInteger sNext = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCode() {
    }

    static int getNext() {
        return sNext.incrementAndGet() & 0x7fffffff;
    }
}
