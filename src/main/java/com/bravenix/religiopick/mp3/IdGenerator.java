package com.bravenix.religiopick.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call.
 */
public class IdGenerator {

    /**
     * Starts at 1000, so the first code is 1001; atomic, so threads never get the same code.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
