package com.sonyericsson.album.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

public class BarSizeUtil {
    /**
     * Sizes are loaded once per process from the first context passed in, and are not refreshed
     * after a configuration change.
     */
    private static boolean sSizeLoaded;
    private static float sNavigationBarHeightPortrait;
    private static float sNavigationBarWidthLandscape;
    private static int sStatusBarHeight;
    private static final String NAVIGATION_BAR_HEIGHT_PORT_RESOURCE_NAME = "navigation_bar_height";
    private static final String NAVIGATION_BAR_HEIGHT_LAND_RESOURCE_NAME = "navigation_bar_width";
    private static final String STATUS_BAR_HEIGHT_RESOURCE_NAME = "status_bar_height";
    private static final String ANDROID = "android";
    private static final String DIMEN = "dimen";

    private BarSizeUtil() {
    }

    /**
     * @param context An Android context.
     * @return The width of the navigation bar when it is placed vertically. 0 when it cannot be read.
     */
    public static float getNavigationBarWidthLandscape(@NonNull Context context) {
        loadBarSize(context);
        return sNavigationBarWidthLandscape;
    }

    /**
     * @param context An Android context.
     * @return The height of the navigation bar when it is placed horizontally. 0 when it cannot be read.
     */
    public static float getNavigationBarHeightPortrait(@NonNull Context context) {
        loadBarSize(context);
        return sNavigationBarHeightPortrait;
    }

    /**
     * @param context An Android context.
     * @return The height of the status bar. 0 When it does not exist.
     */
    public static int getStatusBarHeight(@NonNull Context context) {
        loadBarSize(context);
        return sStatusBarHeight;
    }

    private static void loadBarSize(Context context) {
        if (sSizeLoaded) {
            return;
        }
        // The flag is set before reading, so a failed lookup is not retried; the values stay 0 for
        // the life of the process.
        sSizeLoaded = true;
        try {
            Resources resources = context.getResources();
            // getIdentifier returns 0 for an unknown name, and getDimension(0) then throws the
            // NotFoundException caught below.
            int heightId = resources.getIdentifier(NAVIGATION_BAR_HEIGHT_PORT_RESOURCE_NAME, DIMEN, ANDROID);
            int widthId = resources.getIdentifier(NAVIGATION_BAR_HEIGHT_LAND_RESOURCE_NAME, DIMEN, ANDROID);
            int statusId = resources.getIdentifier(STATUS_BAR_HEIGHT_RESOURCE_NAME, DIMEN, ANDROID);
            // The navigation sizes are float pixels. The status bar height is rounded to whole
            // pixels. A failure here leaves the later fields at 0.
            sNavigationBarHeightPortrait = resources.getDimension(heightId);
            sNavigationBarWidthLandscape = resources.getDimension(widthId);
            sStatusBarHeight = resources.getDimensionPixelSize(statusId);
        } catch (Resources.NotFoundException e) {
            // Nothing to do, default value is 0. The bar has no height.
        }
    }
}
