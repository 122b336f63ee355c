package com.sonyericsson.album.debug.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.common.util.dependency.DependencyLogger;
import com.sonyericsson.album.debug.LogCat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class to load and use logging categories.
 */
public final class LogUtils {

    /**
     * A concurrent map lets other threads read while the values are loaded or toggled.
     */
    private static Map<String, Boolean> sKeyMap = new ConcurrentHashMap<String, Boolean>();

    private LogUtils() {
    }

    /**
     * This loads, synchronously, logging category values from shared
     * preferences into memory.
     * @param context the context
     */
    public static void loadData(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Clearing first drops keys that are no longer LogCat values. Until the loop ends, readers
        // may find keys missing.
        sKeyMap.clear();
        for (LogCat cat : LogCat.values()) {
            final boolean defaultValue = false;
            // A category never stored defaults to disabled.
            final boolean enabled = prefs.getBoolean(cat.toString(), defaultValue);
            sKeyMap.put(cat.toString(), enabled);
        }
        // Keeps DependencyLogger in step with the DEPENDENCY_MGR category after a reload.
        DependencyLogger.setLogEnabled(isEnabled(LogCat.DEPENDENCY_MGR));
    }

    /**
     * Enables or disables the specified {@link LogCat logging category}.
     * @param cat the category to enable or disable
     * @param enabled whether or not the logging category should be enabled
     */
    public static void setEnabled(LogCat cat, boolean enabled) {
        sKeyMap.put(cat.toString(), enabled);
        // Only DEPENDENCY_MGR has a side effect beyond the map entry.
        switch (cat) {
            case DEPENDENCY_MGR:
                DependencyLogger.setLogEnabled(enabled);
                break;
            default:
                break;
        }
    }

    /**
     * Persists the {@link LogCat logging category} {@code value} to shared
     * preferences.
     * This method returns immediately; the underlying shared preferences file
     * is written into asynchronously.
     * @param cat the logging category to enable or disable
     * @param enabled whether or not the logging category should be enabled
     * @param context the context
     */
    public static void persistValue(LogCat cat, boolean enabled, Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(cat.toString(), enabled);
        // apply() returns before the write reaches the file.
        editor.apply();
    }

    /**
     * Checks if the {@link com.sonyericsson.album.debug.LogCat logging
     * category} is enabled. Logging is always disabled in this build.
     * @param logcat the LogCat to check
     * @return always {@code false}
     */
    public static boolean isEnabled(LogCat logcat) {
        // Ignores both the argument and the loaded map.
        return false;
    }
}
