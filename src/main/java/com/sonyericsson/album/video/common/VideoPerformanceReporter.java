package com.sonyericsson.album.video.common;

import android.os.SystemClock;

/**
 * Logs how long the steps of starting a video take, counted from the last startMeasure().
 */
public final class VideoPerformanceReporter {

    /**
     * The steps whose time is logged.
     */
    public enum Trace {
        /** The player activity is created. */
        ACTIVITY_ON_CREATE,
        /** The player service task is created. */
        CREATE_TASK,
        /** Playback is asked to start. */
        CALL_PLAY,
        /** A seek is asked for. */
        CALL_SEEK_TO,
        /** A seek completed. */
        SEEK_COMPLETE
    }

    private static long sStartTime = -1;

    private VideoPerformanceReporter() {
    }

    /**
     * Starts a new measurement.
     */
    public static synchronized void startMeasure() {
        sStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Logs the time since the measurement started, if one was started.
     *
     * @param trace the step reached
     */
    public static synchronized void printElapsedTime(Trace trace) {
        if (sStartTime < 0) {
            return;
        }
        Logger.d(trace + ": " + (SystemClock.elapsedRealtime() - sStartTime) + " ms");
    }
}
