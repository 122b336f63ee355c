package com.sonyericsson.album.common.io;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Reads the preferences.
 */
public class SharedPreferencesReader {

    /**
     * Holds no cache. Every read asks the preferences directly.
     */
    private final SharedPreferences mPrefs;


    /**
     * Wrapper constructor.
     *
     * @param prefs the prefs.
     */
    /* package */ SharedPreferencesReader(@NonNull SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * Reads a string value from preferences..
     *
     * @param key the key of the value.
     * @param defaultValue the expected value if there is no stored value.
     * @return the value.
     */
    /* package */ String readValue(String key, String defaultValue) {
        // A key stored with a different type, such as an int, makes this throw ClassCastException
        // rather than return defaultValue.
        return mPrefs.getString(key, defaultValue);
    }

    /**
     * Reads a boolean value from preferences.
     *
     * @param key the key of the value.
     * @param defaultValue the expected value if there is no stored value.
     * @return the value.
     */
    /* package */ boolean readValue(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Reads an int value from preferences.
     *
     * @param key the key of the value.
     * @param defaultValue the expected value if there is no stored value.
     * @return the value.
     */
    /* package */ int readValue(String key, int defaultValue) {
        // The type must match exactly. A value written as a long is not read back as an int.
        return mPrefs.getInt(key, defaultValue);
    }

    /**
     * Reads a long value from preferences.
     *
     * @param key the key of the value.
     * @param defaultValue the expected value if there is no stored value.
     * @return the value.
     */
    /* package */ long readValue(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    /**
     * Reads a float value from preferences.
     *
     * @param key the key of the value.
     * @param defaultValue the expected value if there is no stored value.
     * @return the value.
     */
    /* package */ float readValue(String key, float defaultValue) {
        return mPrefs.getFloat(key, defaultValue);
    }

    /**
     * Reads a string set value from preferences.
     *
     * @param key the key of the value.
     * @param defaultValue the expected value if there is no stored value.
     * @return the value.
     */
    /* package */ Set<String> readValue(String key, Set<String> defaultValue) {
        // When the key is absent and defaultValue is null, this returns null.
        return mPrefs.getStringSet(key, defaultValue);
    }

}
