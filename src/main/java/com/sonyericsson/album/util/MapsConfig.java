package com.sonyericsson.album.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Class to acquire the current Google Maps configuration.
 */
public class MapsConfig {
    /**
     * Google Maps package name.
     */
    public static final String MAPS_PACKAGE_NAME = "com.google.android.apps.maps";

    private static boolean sIsInstalled;
    /**
     * The result is computed once per process; installing or removing Maps later is not noticed.
     */
    private static boolean sIsChecked = false;

    private MapsConfig() {
        /* Hidden constructor. */
    }

    /**
     * Checks if Google Maps is installed or not.
     *
     * @param context The application context.
     * @return True if Google Maps is installed, false otherwise.
     */
    public static boolean isGoogleMapsInstalled(Context context) {
        if (!sIsChecked) {
            try {
                context.getPackageManager().getApplicationInfo(MAPS_PACKAGE_NAME, 0);
                sIsInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                sIsInstalled = false;
            } finally {
                // Also runs when another exception escapes, so later calls return false without
                // retrying.
                sIsChecked = true;
            }
        }
        return sIsInstalled;
    }
}
