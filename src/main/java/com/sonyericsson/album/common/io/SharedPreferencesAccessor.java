package com.sonyericsson.album.common.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Wrapper class for {@link SharedPreferences} read and write functions.
 * Does not keep a cache of read values.
 *
 * Use either the default Android shared preferences ({@link PreferenceManager#getDefaultSharedPreferences(Context)} or named (
 * {@link Context#getSharedPreferences(String, int)}.
 *
 * You can write several values without saving them by using
 * {@link #write(String, boolean, boolean)} with the parameter <code>shouldCommit = false</code>,
 * and after the batch, save the values by using {@link #apply()}.
 *
 * This class is not thread protected and should not be called from multiple concurrent threads.
 *
 */
public class SharedPreferencesAccessor {

    /**
     * The writer holds one editor for this accessor's lifetime. Values written with shouldCommit
     * false stay pending there across calls until something calls apply.
     */
    private final SharedPreferencesWriter mWriter;
    private final SharedPreferencesReader mReader;
    private final SharedPreferences mPreferences;

    /**
     * Registers a callback that will be invoked when a preference in this resource changes.
     * @param listener the callback that will run.
     */
    public void register(@NonNull SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps only a weak reference to the listener, so the caller must hold a
        // strong one or callbacks stop.
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Unregisters a previous callback.
     *
     * @param listener the callback that will be run.
     */
    public void unregister(@NonNull SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Creates a wrapper for the common Android {@link SharedPreferences}.
     *
     * @param context the context.
     */
    public SharedPreferencesAccessor(Context context) {
        // Uses the application's default preferences file, shared with anything else using the
        // default preferences.
        mPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        mWriter = new SharedPreferencesWriter(mPreferences);
        mReader = new SharedPreferencesReader(mPreferences);
    }

    /**
     * Creates a wrapper for a specific {@link SharedPreferences}.
     *
     * @param context the context.
     * @param sharedPreferencesKey the name of the preferences.
     */
    public SharedPreferencesAccessor(Context context, String sharedPreferencesKey) {
        // Private mode: the file is only readable by this application.
        mPreferences = context.getSharedPreferences(sharedPreferencesKey,
                Context.MODE_PRIVATE);

        mWriter = new SharedPreferencesWriter(mPreferences);
        mReader = new SharedPreferencesReader(mPreferences);
    }

    /**
     * Writes a value to the preferences and flushes it. You may also track changes and write them on your own by using
     * {@link #apply()}.
     *
     * @param key the key for the value to write.
     * @param value the value to write.
     * @param shouldCommit if <code>true</code>, it saves the preferences asynchronously at the end of this
     * function call, if <code>false</code>, call {@link #apply()} later when all elements have been updated.
     */
    public void write(String key, boolean value, boolean shouldCommit) {
        // With shouldCommit true, every value still pending from earlier calls with false is saved
        // too, not only this one.
        mWriter.writeValue(key, value);
        apply(shouldCommit);
    }

    /**
     * Writes a value to the preferences and flushes it. You may also track changes and write them on your own by using
     * {@link #apply()}.
     *
     * @param key the key for the value to write.
     * @param value the value to write.
     * @param shouldCommit if <code>true</code>, it saves the preferences asynchronously at the end of this
     * function call, if <code>false</code>, call {@link #apply()} later when all elements have been updated.
     */
    public void write(String key, String value, boolean shouldCommit) {
        // Writing a null String removes the key instead of storing null.
        mWriter.writeValue(key, value);
        apply(shouldCommit);
    }

    /**
     * Writes a value to the preferences and flushes it. You may also track changes and write them on your own by using
     * {@link #apply()}.
     *
     * @param key the key for the value to write.
     * @param value the value to write.
     * @param shouldCommit if <code>true</code>, it saves the preferences asynchronously at the end of this
     * function call, if <code>false</code>, call {@link #apply()} later when all elements have been updated.
     */
    public void write(String key, int value, boolean shouldCommit) {
        // int, long and float are stored as distinct types. Read this key back with the int
        // overload, or the read throws ClassCastException.
        mWriter.writeValue(key, value);
        apply(shouldCommit);
    }

    /**
     * Writes a value to the preferences and flushes it. You may also track changes and write them on your own by using
     * {@link #apply()}.
     *
     * @param key the key for the value to write.
     * @param value the value to write.
     * @param shouldCommit if <code>true</code>, it saves the preferences asynchronously at the end of this
     * function call, if <code>false</code>, call {@link #apply()} later when all elements have been updated.
     */
    public void write(String key, long value, boolean shouldCommit) {
        // Stored as a long. Reading it with the int or float overload throws ClassCastException.
        mWriter.writeValue(key, value);
        apply(shouldCommit);
    }

    /**
     * Writes a value to the preferences and flushes it. You may also track changes and write them on your own by using
     * {@link #apply()}.
     *
     * @param key the key for the value to write.
     * @param value the value to write.
     * @param shouldCommit if <code>true</code>, it saves the preferences asynchronously at the end of this
     * function call, if <code>false</code>, call {@link #apply()} later when all elements have been updated.
     */
    public void write(String key, float value, boolean shouldCommit) {
        mWriter.writeValue(key, value);
        apply(shouldCommit);
    }

    /**
     * Writes a value to preferences and flushes it. You may also track changes and write them on your own by using
     * {@link #apply()}.
     *
     * @param key the key for the value to write.
     * @param value the value to write.
     * @param shouldCommit if <code>true</code>, it saves the preferences asynchronously at the end of this
     * function call, if <code>false</code>, call {@link #apply()} later when all elements have been updated.
     */
    public void write(String key, Set<String> value, boolean shouldCommit) {
        // A null set removes the key.
        mWriter.writeValue(key, value);
        apply(shouldCommit);
    }

    /**
     * Reads a value from this preference.
     *
     * @param key the key for the value to read.
     * @param defValue this will be returned if there is no value to to read.
     * @return the preference.
     */
    public boolean read(String key, boolean defValue) {
        // Reads go directly to SharedPreferences. A value written with shouldCommit false is not
        // visible here until apply is called.
        return mReader.readValue(key, defValue);
    }

    /**
     * Reads a value from this preference.
     *
     * @param key the key for the value to read.
     * @param defValue this will be returned if there is no value to to read.
     * @return the preference.
     */
    public String read(String key, String defValue) {
        // The default is returned only when the key is absent. A value stored under another type
        // throws ClassCastException.
        return mReader.readValue(key, defValue);
    }

    /**
     * Reads a value from this preference.
     *
     * @param key the key for the value to read.
     * @param defValue this will be returned if there is no value to to read.
     * @return the preference.
     */
    public int read(String key, int defValue) {
        return mReader.readValue(key, defValue);
    }

    /**
     * Reads a value from this preference.
     *
     * @param key the key for the value to read.
     * @param defValue this will be returned if there is no value to to read.
     * @return the preference.
     */
    public long read(String key, long defValue) {
        return mReader.readValue(key, defValue);
    }

    /**
     * Reads a value from this preference.
     *
     * @param key the key for the value to read.
     * @param defValue this will be returned if there is no value to to read.
     * @return the preference.
     */
    public float read(String key, float defValue) {
        return mReader.readValue(key, defValue);
    }

    /**
     * Reads a value from this preference.
     *
     * @param key the key for the value to read.
     * @param defValue this will be returned if there is no value to to read.
     * @return the preference.
     */
    public Set<String> read(String key, Set<String> defValue) {
        return mReader.readValue(key, defValue);
    }

    /**
     * Saves the latest changes that were written by {@link #write(String, boolean, boolean)} with
     * parameter <code>shouldCommit = false</code>.
     */
    public void apply() {
        // The write to disk happens asynchronously and reports no result.
        mWriter.apply();
    }

    /**
     * Nothing is saved when shouldCommit is false. The value waits in the shared editor for a
     * later save.
     */
    private void apply(boolean shouldCommit) {
        if (shouldCommit) {
            mWriter.apply();
        }
    }

}
