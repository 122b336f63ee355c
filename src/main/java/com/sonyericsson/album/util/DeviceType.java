package com.sonyericsson.album.util;

import android.content.Context;
import android.content.res.Configuration;

public enum DeviceType {

    PHONE,

    TABLET;

    private static final int DP_TABLET_7_INCH = 600;

    /**
     * A smallest width of 600dp or more counts as a tablet, so 599 gives PHONE and 600 gives
     * TABLET.
     */
    public static DeviceType fromConfiguration(Configuration config) {
        return config.smallestScreenWidthDp >= DP_TABLET_7_INCH ? DeviceType.TABLET : PHONE;
    }

    public static boolean isTablet(Configuration config) {
        return fromConfiguration(config) == TABLET;
    }

    /**
     * Gets the type code of the device that the layouts use: 1 for a phone, 2 for a tablet. (The
     * views also test for 3, the split-screen layout type, which is not derived from the
     * configuration and so is never returned here.)
     *
     * @param context the context whose configuration is read
     * @return 1 for a phone, 2 for a tablet
     */
    public static int getType(Context context) {
        return isTablet(context.getResources().getConfiguration()) ? 2 : 1;
    }
}
