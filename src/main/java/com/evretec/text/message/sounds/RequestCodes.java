/*
 * Hands out request codes that are unique in the process, from one shared counter.
 */
package com.evretec.text.message.sounds;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

    /**
     * Starts above the request codes the activities use themselves (1 to 3 and 50).
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A request code not handed out before in this process.
     */
    public static int next() {
        // getAndIncrement is atomic, so two threads calling at once never get the same code; the
        // first call returns 1000.
        return nextCode.getAndIncrement();
    }
}
