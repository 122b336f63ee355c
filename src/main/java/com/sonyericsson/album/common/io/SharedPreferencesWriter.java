package com.sonyericsson.album.common.io;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Writes data to preferences.
 */
public class SharedPreferencesWriter {

    /**
     * prefs.edit() is called once, so all writes through this writer share one set of pending
     * changes until apply.
     */
    private final SharedPreferences.Editor mEditor;

    /**
     * Writes to the preferenes provided by wrapper.
     *
     * @param prefs the preferences.
     */
    /* package */ SharedPreferencesWriter(@NonNull SharedPreferences prefs) {
        // Each edit() call returns a new editor. Values put through another editor of the same
        // preferences are not part of this batch.
        mEditor = prefs.edit();
    }

    /**
     * Writes a boolean to the preferences.
     *
     * @param key the key for the value.
     * @param value the value to store.
     */
    /* package */ void writeValue(String key, boolean value) {
        mEditor.putBoolean(key, value);
    }

    /**
     * Writes a string to the preferences.
     *
     * @param key the key for the value.
     * @param value the value to store.
     */
    /* package */ void writeValue(String key, String value) {
        mEditor.putString(key, value);
    }

    /**
     * Writes a int to the preferences.
     *
     * @param key the key for the value.
     * @param value the value to store.
     */
    /* package */ void writeValue(String key, int value) {
        mEditor.putInt(key, value);
    }

    /**
     * Writes a long to the preferences.
     *
     * @param key the key for the value.
     * @param value the value to store.
     */
    /* package */ void writeValue(String key, long value) {
        mEditor.putLong(key, value);
    }

    /**
     * Writes a float to the preferences.
     *
     * @param key the key for the value.
     * @param value the value to store.
     */
    /* package */ void writeValue(String key, float value) {
        mEditor.putFloat(key, value);
    }

    /**
     * Writes a string set to preferences.
     *
     * @param key the key for the value.
     * @param value the value to store.
     */
    /* package */ void writeValue(String key, Set<String> value) {
        // A null value removes the key.
        mEditor.putStringSet(key, value);
    }

    /**
     * Saves all written values to preferences asynchronously.
     * Use this function if you are keeping track of a number of changes and are planning to write them at the same time.
     */
    /* package */ void apply() {
        // The same editor is reused for the next batch after this call. There is no locking, so
        // concurrent callers share the pending changes.
        mEditor.apply();
    }

}
