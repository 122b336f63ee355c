package com.sonyericsson.album.scenic.toolkit.debug;

import android.os.Debug;

import com.sonyericsson.album.debug.Logger;

/**
 * This class can be used to activate and deactivate the Android TraceView
 * method tracing. This creates a (big) method trace file on the SDcard which
 * needs to be processed afterwards (see {@link #start()} and {@link #stop()})
 */
public class TraceViewHelper {
    private static final int NOT_STARTED = 0;
    private static final int STARTED = 1;
    private static final int STOPPED = 2;

    /**
     * Mode goes from NOT_STARTED to STARTED to STOPPED. Only reset() returns it to NOT_STARTED.
     */
    private static int sMode = NOT_STARTED;
    private static long sTime;

    static {
        // The baseline is set once at class load, and reset() does not change it. After a reset,
        // update can start tracing immediately if startMillis has already elapsed.
        sTime = System.currentTimeMillis();
    }

    /**
     * Starts tracing once more than startMillis have passed since class load, and
     * stops it once more than stopMillis have passed since class load.
     *
     * @param startMillis time before tracing starts.
     * @param stopMillis time before tracing stops.
     */
    public static void update(long startMillis, long stopMillis) {
        switch (sMode) {
            case NOT_STARTED:
                // The check is strict, so tracing starts only once more than startMillis has
                // passed.
                if (System.currentTimeMillis() - sTime > startMillis) {
                    start();
                }
                break;

            case STARTED:
                if (System.currentTimeMillis() - sTime > stopMillis) {
                    stop();
                }
                break;

            // STOPPED is ignored, so update never restarts tracing until reset() is called.
            default:
                break;
        }
    }

    /**
     * Starts method tracing unless it is already running.
     */
    public static void start() {
        if (sMode == STARTED) {
            Logger.i("Trace already running.");
        } else {
            Debug.startMethodTracing();
            sMode = STARTED;
        }
    }

    /**
     * Stops method tracing unless it is already stopped.
     */
    public static void stop() {
        if (sMode == STOPPED) {
            Logger.i("Trace already stopped.");
        } else {
            // This is also reached from NOT_STARTED, where it calls stopMethodTracing without a
            // prior start and sets STOPPED.
            Debug.stopMethodTracing();
            sMode = STOPPED;
        }
    }

    /**
     * Resets this class so it can be used again.
     */
    public static void reset() {
        // Only the mode changes. A running trace is not stopped and sTime keeps its value.
        sMode = NOT_STARTED;
    }
}
