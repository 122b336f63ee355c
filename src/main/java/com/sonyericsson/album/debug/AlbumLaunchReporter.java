package com.sonyericsson.album.debug;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

/**
 * Small utility to help report that initializing Album after a coldstart has completed.
 *
 * Call ready() as early as possible during initialization. Call report() once images
 * starts to come in to the UI.
 */
public class AlbumLaunchReporter {
    private static final String TAG = "Launch";
    private static long sStartTime;
    private static boolean sReady;

    private AlbumLaunchReporter() {
    }
    /**
     * Should be called as early as possible during activity initialization.
     */
    public static synchronized void ready() {
        if (!sReady) {
            sReady = true;
        }
        // The start time is refreshed on every call, even when already ready, so the most recent
        // ready() call sets it.
        sStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Should be called when ready() has been called and now all necesary initialization has
     * been done and graphics has started to appear.
     * @param context the Activity context.
     */
    public static synchronized void report(final Context context) {
        if (context == null) {
            return;
        }
        // Only the first report() after a ready() gets through. Any report without a preceding
        // ready() does nothing.
        if (!sReady) {
            return;
        }
        try {
            if (context instanceof Activity) {
                ((Activity)context).reportFullyDrawn();
            }
        } catch (SecurityException e) {
            // reportFullyDrawn may not be possible: it was more of a cosmetic
            // nice-to-have
        }

        // Clearing the flag makes later report() calls no-ops until ready() is called again.
        sReady = false;
    }
}
