package com.sonyericsson.album.scenic.toolkit.debug;

import android.os.SystemClock;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.ui.DividerItem;
import com.sonyericsson.album.util.logging.PerformanceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to measure startup time from loading of the first catalog view until
 * it's fully loaded.
 *
 */
public class StartupLog {

    /**
     * This must be in SystemClock.uptimeMillis units, because logStartupTime subtracts it from
     * that clock.
     */
    private static long sAppStartTime;

    /* We will be waiting for this group in the startup, because it is loaded in
     * every startup anyways. Makes it easier to get startup time for the first
     * draw.
     */
    @SuppressWarnings("rawtypes")
    private static Class[] sStartupFilter = new Class[] {
            DividerItem.class
    };
    private static int sTokenCount = 0;
    private static boolean sAppStartShown = false;
    private static List<Object> sStartupTokens = new ArrayList<Object>();

    private static void logStartupTime(String type) {
        // Only the first call stops ALBUM_STARTUP and logs a time. The flag is never cleared, so
        // later calls do nothing.
        if (!sAppStartShown) {
            PerformanceLog.stopLog("ALBUM_STARTUP");
            long endTime = SystemClock.uptimeMillis();
            Logger.d(LogCat.STARTUP, type + " startup time: " + (endTime - sAppStartTime) + " ms.");
            sAppStartShown = true;
        }
    }

    public static synchronized void saveStartupTime() {
    }

    public static synchronized void onFrame(String identifier) {
    }

    /**
     * Typically in requestItemLoad().
     */
    public static synchronized void addRequiredItemLoad(Object token) {
    }

    /**
     * Typically when loading has been completed.
     */
    public static synchronized void onItemLoaded(Object token) {
    }
}
