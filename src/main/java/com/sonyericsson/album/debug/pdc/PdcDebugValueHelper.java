/*
 * Reads the debug settings from the default shared preferences under the PdcValues keys, returning
 * false or 0.0 when a key was never written. PdcFragment writes these same keys, because each
 * Action's text equals its key, so values set in the debug list are what these getters return.
 */
package com.sonyericsson.album.debug.pdc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PdcDebugValueHelper {
    public static boolean isPredictiveCaptureEnforced(Context context) {
        final boolean defaultValue = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(PdcValues.FORCE_PREDICTIVE_CAPTURE_KEY, defaultValue);
    }

    public static float getRemarkPositionX(Context context) {
        final float defaultValue = 0.0f;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getFloat(PdcValues.REMARK_POS_X_KEY, defaultValue);
    }

    public static float getRemarkPositionY(Context context) {
        final float defaultValue = 0.0f;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getFloat(PdcValues.REMARK_POS_Y_KEY, defaultValue);
    }

}
