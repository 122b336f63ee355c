package com.sonyericsson.album.util;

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
}
