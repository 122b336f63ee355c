/*
 * Reports the package name from ActivityUtil.getLauncherPackage to Google Analytics as a screen
 * name, skipping null or empty names.
 */
package com.sonyericsson.album.tracker;

import android.app.Activity;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.ActivityUtil;

public final class ExternalLauncherTracker {
    private ExternalLauncherTracker() {}

    /**
     * Track external launcher package name.
     * @param activity Context
     */
    public static void trackLauncherPackage(Activity activity) {
        String packageName = ActivityUtil.getLauncherPackage(activity);
        if (!TextUtils.isEmpty(packageName)) {
            // AlbumGaHelper drops this if network use is not allowed or it equals the current
            // screen.
            AlbumGaHelper.startTrackingScreen(packageName);
        }
    }
}
