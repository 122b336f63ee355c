package com.sonyericsson.album.video.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.video.dependency.VideoPlayerDependency;
import com.velnenor.audioeffect.ClearAudioPlus;

/**
 * Accessor class open device specific information.
 */
public final class DeviceProperty {

    // The package name of the SOMC Wall app.
    private static final String SOMC_WALL_APP_PKG_NAME = "com.velnenor.cta";

    /**
     * smallestScreenWidthDp is the shorter side, so the result does not change on rotation. A
     * 600dp device does not count as a tablet.
     */
    private static final int TABLET_SCREEN_DP = 800;

    /**
     * Determines if a device is a tablet or not, based on width (smallest).
     *
     * @param resources Resources used to get the configuration. Not allowed to be null.
     * @return if tablet, then true else false
     */
    public static boolean isTablet(Resources resources) {
        if (resources == null) {
            throw new IllegalArgumentException("resources is not allowed to be null");
        }
        return resources.getConfiguration().smallestScreenWidthDp >= TABLET_SCREEN_DP;
    }

    public static boolean isLollipopOrLater() {
            // LOLLIPOP is API level 21.
            return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMOrLater() {
        return MAPIWrapper.isMOrLater();
    }

    /**
     * Check whether a device has hardware menu key.
     *
     * @param context A context.
     * @return if device has a hardware menu key, then true else false.
     */
    public static boolean hasHWMenuKey(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Check whether ClearAudioPlusEnable.
     *
     * @param context A context.
     * @return if ClearAudioPlusEnable is true, then true else false.
     */
    public static boolean isClearAudioPlusEnable(Context context) {
        // Without the ClearAudioPlus dependency the answer is always false.
        if (DependencyManager.isAvailable(VideoPlayerDependency.CLEAR_AUDIO_PLUS)) {
            ClearAudioPlus cap = new ClearAudioPlus(context);
            return cap.isGlobalSetting();
        }
        return false;
    }

    /**
     * Checks that whether SomcWall app exists.
     *
     * @param context Used to get PackageManager. Null is not allowed.
     * @return Returns true if app exists. Otherwise false.
     */
    public static boolean isSomcWallAppExist(Context context) {
        // Returns false for null rather than throwing, unlike the Customization checks.
        if (context == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 requests no extra metadata. A missing package is signalled by
            // NameNotFoundException and maps to false.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(SOMC_WALL_APP_PKG_NAME, 0);
            return appInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            // It is not required to show log message.
        }
        return false;
    }

    public static boolean isTalkBackOn(Context context) {
        // context must not be null. This reports touch exploration, so any service that enables it
        // counts, not only TalkBack.
        AccessibilityManager am =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }
}
