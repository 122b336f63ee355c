/*
 * Stores settings in the "amazon_setting" preferences file through AmazonSettingsBase and forwards
 * change notices. register hooks one inner OnSharedPreferenceChangeListener into the preferences
 * accessor, which passes each changed key to a single BackupSettings.SettingChangeListener until
 * unregister is called.
 */
package com.sonyericsson.album.amazon.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.settings.BackupSettings;

/**
 * This class holds the Amazon settings preferences and notifies a listener of their changes.
 */
public class AmazonSettings extends AmazonSettingsBase {
    private static final String PREFS_NAME = "amazon_setting";
    private BackupSettings.SettingChangeListener mListener;
    private SharedPreferenceChangeListener mSharedPreferenceChangeListener;

    /**
     * Constructor with Context.
     *
     * @param context for storing preferences.
     */
    public AmazonSettings(Context context) {
        super(context, PREFS_NAME);
    }

    @Override
    public void register(@NonNull BackupSettings.SettingChangeListener listener) {
        // Only the first listener is kept, and later calls do nothing until unregister clears
        // mListener.
        if (mListener == null) {
            mListener = listener;
            mSharedPreferenceChangeListener = new SharedPreferenceChangeListener();
            mPreferencesAccessor.register(mSharedPreferenceChangeListener);
        }
    }

    @Override
    public void unregister() {
        if (mSharedPreferenceChangeListener != null) {
            mPreferencesAccessor.unregister(mSharedPreferenceChangeListener);
        }
        // mSharedPreferenceChangeListener stays set but unhooked; the next register replaces it
        // with a new instance.
        mListener = null;
    }

    /**
     * OnSharedPreferenceChangeListener for changes the preferences.
     */
    private class SharedPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            Logger.d("onSharedPreferenceChanged() key = " + key);
            // This guards against a change that arrives after unregister has cleared the listener.
            if (mListener != null) {
                mListener.onChange(key);
            }
        }
    }
}
