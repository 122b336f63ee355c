package com.sonyericsson.album.util.logging;

import java.util.HashMap;

/**
 * PerformanceInstance is a Singleton Class which returns PerformanceLogs.
 * Use
 *
 * <pre>
 * {@code PerformanceInstance.getLog(id)}
 * </pre>
 *
 * to get needed log.
 */
public final class PerformanceInstance {

    /** Singleton instance of object, returns this instance */
    private static PerformanceInstance sInstance = new PerformanceInstance();

    /** Hashmap which has all the different PerformanceLogs indexed by instance id */
    private final HashMap<String, PerformanceLog> mInstances;

    /** Flag for disabling current logging behavior to null log */
    private static boolean sShouldLog = false;

    /** Use {@link #getLog(String)} instead. */
    private PerformanceInstance() {
        mInstances = new HashMap<String, PerformanceLog>();
    }

    /**
     * Overriding clone() to prevent cloning. PerformanceInstance is A Singleton ClassObject,
     * To retain the Singleton property it does not allow
     * You to make a clone with same values.
     * Instead of doing a clone, Just use the get method.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Gets the PerformanceLog instance for the given id.
     * Creates the instance if there is none for given id.
     *
     * @param id
     *            - The id tag to get the instance with
     * @return PerformanceLog, or null if logging is disabled (default is not to log).
     */
    public static PerformanceLog getLog(final String id) {
        PerformanceLog log;
        // While logging is disabled every caller receives null and must check for it. Logs created
        // earlier stay in the map and are handed out again once logging is re-enabled.
        if (!sShouldLog) {
            // Logging disabled, no log
            log = null;
        } else {
            if (sInstance.mInstances.containsKey(id)) {
                log = sInstance.mInstances.get(id);
            } else {
                // New logs take WRITE_RESULTS_TO_FILE, which is false. writeResults therefore
                // writes nothing for them, and getStats is the only output.
                log = new PerformanceLog(id, LogUtil.WRITE_RESULTS_TO_FILE);
                sInstance.mInstances.put(id, log);
            }
        }
        return log;
    }

    /**
     * Sets to PerformanceInstance all should we log or not.
     *
     * @param shouldLog whether should logging be kept on or not.
     */
    public static void setShouldLog(boolean shouldLog) {
        // Turning logging off neither clears nor resets existing logs.
        sShouldLog = shouldLog;
    }

    /** Clear the PerformanceLog instances. */
    public static void clear() {
        // After clearing, the next getLog for an id builds a fresh log whose run counter starts at
        // zero.
        sInstance.mInstances.clear();
    }

}
