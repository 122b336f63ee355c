package com.sonyericsson.album.faceeditor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper for get/set preference values
 */
public final class PreferenceHelper {
    /** Tag used for storage user action about Edit Tag information dialog **/
    public static final String PREFS_EDIT_TAG_SHOW_DAILOG = "EDIT_TAG_SHOW_DIALOG";

    private final Context mContext;

    /**
     * Create the preference manager.
     *
     * @param context for create the SharedPreferences
     * @return PreferenceHelper instance
     */
    public static PreferenceHelper newInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Keeps only the application context, so the helper does not hold an Activity alive.
        return new PreferenceHelper(context.getApplicationContext());
    }

    private PreferenceHelper(Context context) {
        mContext = context;
    }

    /**
     * Get information of Show dialog for Edit Tag. If this function return true then show dialog.
     * @return true if enable, otherwise return false.
     */
    public boolean isShowInformationDialog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true, so the dialog shows until the user turns it off.
        return preferences.getBoolean(PREFS_EDIT_TAG_SHOW_DAILOG, true);
    }

    /**
     * Update information of Show dialog for "Edit tag".
     * @param isShow user preference
     */
    public void updateShowInformationDialog(boolean isShow) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean(PREFS_EDIT_TAG_SHOW_DAILOG, isShow);
        // apply() updates memory at once and writes to disk in the background, so a following read
        // sees the new value.
        editor.apply();
    }
}
