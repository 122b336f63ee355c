/*
 * Static accessors over the album's shared Preferences for cast-related state: a first-run flag,
 * the image quality choice, a caution flag for each video type, two flags for Google Play services
 * error resolution, and the selected route id. Keys come from string resources, so readers and
 * writers agree only through the same resource ids. The nested OnChangeListener watches for
 * changes to the selected-device key and passes the new value to an overridable hook.
 */
package com.sonyericsson.album.playon.cast;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.preferences.Preferences;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.playon.dialog.PlayOnCautionDialogInterface;
import com.sonyericsson.album.util.preferences.AlbumPreferences;

public class CastPrefs {

    public static boolean isFirstTime(Context context) {
        Preferences pref = CastPrefs.getPreferences(context);
        String key = context.getString(R.string.prefs_cast_first_time);

        // A missing key counts as first time. After consumeFirstTime writes false, this returns
        // false.
        return !pref.contains(key) || pref.getBoolean(key, false);
    }

    public static void consumeFirstTime(Context context) {
        Preferences.Editor editor = CastPrefs.getPreferences(context).edit();
        editor.putBoolean(
                context.getString(R.string.prefs_cast_first_time), false).apply();
    }

    /**
     * The quality is stored as a numeric string. A missing value reads as "0" and returns true,
     * "1" returns false, and a non-numeric string also returns true.
     */
    public static boolean isImagePerformancePreferred(Context context){
        Preferences pref = CastPrefs.getPreferences(context);
        String key = context.getString(R.string.prefs_cast_image_quality);
        String defaultValue = "0";

        boolean ret = true;
        try {
            ret = (Integer.parseInt(pref.getString(key, defaultValue)) == 0);
        } catch (NumberFormatException e) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns false for video types without a key. For the three known types, a missing key means
     * the caution is still enabled.
     */
    public static boolean isEnableToShowVideoCaution(Context context, PlayOnCautionDialogInterface.VideoContentType type) {
        Preferences pref = CastPrefs.getPreferences(context);
        String key = convertVideoContentTypeToKey(context, type);
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return !pref.contains(key) || pref.getBoolean(key, false);
    }

    /**
     * The editor is created before the key check, but nothing is applied for a type that has no
     * key.
     */
    public static void disableToShowVideoCautionFlag(Context context, PlayOnCautionDialogInterface.VideoContentType type) {
        Preferences.Editor editor = CastPrefs.getPreferences(context).edit();
        String key = convertVideoContentTypeToKey(context, type);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        editor.putBoolean(key, false).apply();
    }

    /**
     * Maps each video type to its preference key. Other types return null, and a null type throws
     * NullPointerException at the switch.
     */
    private static String convertVideoContentTypeToKey(Context context, PlayOnCautionDialogInterface.VideoContentType type) {
        switch (type) {
        case VIDEO_4K:
            return context.getString(R.string.prefs_cast_show_4k_video_cation);
        case VIDEO_HDR:
            return context.getString(R.string.prefs_cast_show_hdr_video_cation);
        case VIDEO_4KHDR:
            return context.getString(R.string.prefs_cast_show_4khdr_video_cation);
        default:
            return null;
        }
    }
    /**
     * Returns the first time of GmsError resolution tried flag.
     * @param context the context.
     * @return the value of the flag, false if it is not set.
     */
    public static boolean isFirstTimeGmsErrorResolutionTried(Context context) {
        // Unlike isFirstTime, a missing key reads as false here, and consuming the flag writes
        // true rather than false.
        boolean ret = CastPrefs.getPreferences(context)
                .getBoolean(
                context.getString(R.string.prefs_cast_gms_error_resolution_tried_first_time), false);
        Logger.d(LogCat.PLAY_ON, "isFirstTimeGmsErrorResolutionTried: " + ret);
        return ret;
    }

    /**
     * Set to true the first time of GmsError resolution tried flag.
     * @param context the context.
     */
    public static void consumeFirstTimeGmsErrorResolutionTried(Context context) {
        Logger.d(LogCat.PLAY_ON, "consumeFirstTimeGmsErrorResolutionTried");
        CastPrefs.getPreferences(context).edit()
                .putBoolean(
                context.getString(R.string.prefs_cast_gms_error_resolution_tried_first_time), true).apply();
    }

    /**
     * Returns whether the GmsError resolution tried flag.
     * @param context the context.
     * @return true is tried otherwise false not tried.
     */
    public static boolean isGmsErrorResolutionTried(Context context) {
        boolean ret = CastPrefs.getPreferences(context)
                .getBoolean(
                context.getString(R.string.prefs_cast_gms_error_resolution_tried), false);
        Logger.d(LogCat.PLAY_ON, "isGmsErrorResolutionTried: " + ret);
        return ret;
    }

    /**
     * Set resolution tried or not tried to gms error resolution tried flag.
     * @param context the context.
     * @param value resolution tried or not tried.
     */
    public static void setGmsErrorResolutionTried(Context context, boolean value) {
        Logger.d(LogCat.PLAY_ON, "setGmsErrorResolutionTried: tried=" + value);
        CastPrefs.getPreferences(context).edit().putBoolean(
                context.getString(R.string.prefs_cast_gms_error_resolution_tried), value).apply();
    }

    public static String getSelectedDevice(Context context) {
        return CastPrefs.getPreferences(context).getString(context.getString(
                R.string.prefs_cast_selected_device), null);
    }

    /**
     * Writes only on a real change. Example: current "A" and next "A" means no write; next "B"
     * stores "B"; next null with current "A" removes the key; both null does nothing.
     */
    public static void setSelectedDevice(Context context, String nextId) {
        Preferences pref = CastPrefs.getPreferences(context);
        Preferences.Editor editor = pref.edit();

        String prefsKey = context.getString(R.string.prefs_cast_selected_device);
        String currId = pref.getString(prefsKey, null);
        Logger.d(LogCat.PLAY_ON, "currId=" + currId + ", nextId=" + nextId);
        if (nextId != null
                && !nextId.equals(currId)) {
            Logger.d(LogCat.PLAY_ON, "adding [" + prefsKey + "][" + nextId + "].");

            editor.putString(prefsKey, nextId).apply();

        } else if (nextId == null
                && currId != null) {
            Logger.d(LogCat.PLAY_ON, "removing [" + prefsKey + "].");

            editor.remove(prefsKey).apply();
        }
    }

    /**
     * Every accessor in this class goes through this method, so all cast keys share one preference
     * store.
     */
    public static final Preferences getPreferences(Context context) {
        return AlbumPreferences.getPreferences(context);
    }

    /**
     * Subclass it and override onDeviceSelected to react to route selection changes.
     */
    public static class OnChangeListener implements
            Preferences.OnChangeListener {

        protected final Context mContext;

        private final String mKeySelectedDevice;

        public OnChangeListener(Context context) {
            mContext = context;
            mKeySelectedDevice = context
                    .getString(R.string.prefs_cast_selected_device);
        }

        @Override
        public final void onChanged(Preferences preferences, String key) {
            if (mKeySelectedDevice.equals(key)) {
                onDeviceSelected(preferences.getString(key, null));
            }
        }

        /**
         * Empty by default, so a listener that does not override this ignores changes.
         */
        public void onDeviceSelected(String routeId) {
        }
    }
}
