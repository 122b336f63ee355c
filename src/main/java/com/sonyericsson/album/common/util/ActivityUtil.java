package com.sonyericsson.album.common.util;

import android.app.Activity;
import android.app.IActivityManagerProxy;

import com.sonyericsson.album.common.logging.Log;

/**
 * A static help class for getting manager proxy information.
 */
public final class ActivityUtil {
    private static final String TAG = ActivityUtil.class.getSimpleName();

    private ActivityUtil() {
        // util class
    }

    /**
     * Gets the launcher package name for the given activity.
     *
     * @param activity the Activity to look up.
     * @return the launcher package name, or null if it could not be retrieved
     */
    public static String getLauncherPackage(Activity activity) {
        // Any exception is logged and yields null, so callers must handle a null package name.
        String caller = null;
        try {
            caller = IActivityManagerProxy.getLauncherPackage(activity);
        } catch (Exception e) {
            Log.e(TAG, "Exception while retrieving caller info" + ": " + e.getMessage());
        }
        return caller;
    }
}
