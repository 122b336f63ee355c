/*
 * Reads and writes per-plugin enabled flags in the default shared preferences. Each flag is stored
 * under a resource-defined prefix followed by the plugin id, and an unset flag counts as enabled.
 */
package com.sonyericsson.album.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;

public class OnlineItemPrefsHelper {

    private static final boolean DEFAULT = true;

    private final SharedPreferences mPrefs;
    private final String mPrefix;

    public OnlineItemPrefsHelper(Context context) {
        mPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        mPrefix = context.getString(R.string.prefs_online_plugin_enabled_prefix);
    }

    public boolean isEnabled(String plugin) {
        String key = getKey(plugin);
        return mPrefs.getBoolean(key, DEFAULT);
    }

    public void putAndApply(String plugin, boolean isEnabled) {
        String key = getKey(plugin);
        // apply commits the edit to memory at once and writes it to disk in the background.
        mPrefs.edit().putBoolean(key, isEnabled).apply();
    }

    public String getKey(String plugin) {
        return mPrefix + plugin;
    }

    /**
     * Inverse of getKey: drops as many leading characters as the prefix has, without checking that
     * they match. For example, prefix p_ and key p_abc give abc.
     */
    public String getPluginIdFromKey(String key) {
        return key.substring(mPrefix.length());
    }

}
