// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): its worker threads.
package com.amazon.identity.auth.device.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The worker threads sign-in answers run on.
 */
public final class ThreadUtils {

    /** Runs sign-in work off the caller's thread. */
    public static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    private ThreadUtils() {
    }
}
