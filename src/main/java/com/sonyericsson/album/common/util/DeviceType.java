package com.sonyericsson.album.common.util;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Represent the system device type.
 */
public enum DeviceType {

    /**
     * The device is using phone format (less than 7 inch smallest screen width in Android).
     */
    PHONE,

    /**
     * The device is using tablet format (more or equal 7 inch smallest screen width in Android).
     */
    TABLET;

    /**
     * 600dp smallest width is the usual Android 7-inch tablet threshold.
     */
    private static final int DP_TABLET_7_INCH = 600;

    /**
     * Get device type (either PHONE or TABLET) for current configuration.
     * @param configuration The configuration where information should be read from.
     * @return Device type or phone by default.
     */
    public static DeviceType fromConfiguration(Configuration configuration) {
        DeviceType type;
        if (configuration.smallestScreenWidthDp >= DP_TABLET_7_INCH) {
            type = TABLET;
        }
        else {
            type = PHONE;
        }
        return type;
    }

    /**
     * Utility method to easily see if device is a tablet or phone.
     *
     * @param windowManager Available window manager.
     * @return True if device is tablet (more or equal 7 inch in width), otherwise false.
     */
    public static boolean isTablet(WindowManager windowManager) {
        boolean isTablet = false;
        Point point = new Point();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealSize(point);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Uses the shorter side of the real display, so the result does not change with
        // orientation. For example, 1080x1920 at density 3.0 is 360dp (phone), and 1600x2560 at
        // density 2.0 is 800dp (tablet).
        int screenWidthDp = (int)(Math.min(point.x, point.y) / metrics.density);
        if (screenWidthDp >= DP_TABLET_7_INCH) {
            isTablet = true;
        }
        return isTablet;
    }
}
