package com.sonyericsson.album.debug.monkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Debug utils regarding what operations to disable.
 */
public final class MonkeyUtils {
    /**
     * Keyed by MonkeySetting name. ConcurrentHashMap rejects null keys and values, so only real
     * booleans are stored.
     */
    private static Map<String, Boolean> sKeyMap = new ConcurrentHashMap<String, Boolean>();

    private MonkeyUtils() {
    }

    /**
     * Checks if an object should be disabled.
     *
     * @param key The key.
     * @return True if it should be disabled.
     */
    public static boolean isDisabled(MonkeySetting key) {
        return false;
    }

    /**
     * Loads the current state.
     *
     * @param context Context.
     */
    public static void loadData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Cleared before refilling, so a concurrent reader can briefly find keys missing, which
        // the adapter shows as unchecked.
        sKeyMap.clear();
        for (MonkeySetting key : MonkeySetting.values()) {
            // Settings never stored default to false, meaning not disabled.
            boolean value = prefs.getBoolean(key.toString(), false);
            sKeyMap.put(key.toString(), value);
        }
    }

    /**
     * Persists a changes for a key to shared preferences.
     *
     * @param key The key.
     * @param value The value.
     * @param context Context.
     */
    public static void persistValue(MonkeySetting key, boolean value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key.toString(), value);
        // apply() writes asynchronously and nothing is read back here; callers keep sKeyMap in
        // step themselves.
        edit.apply();
    }

    /**
     * Returns the live map, not a copy; the adapter writes into it directly.
     */
    static Map<String, Boolean> getMap() {
        return sKeyMap;
    }
}
