package com.sonyericsson.album.util;

import android.os.Build;

/**
 * Helper class for stuff that has to do with manufacturer of the device.
 */
public final class DeviceManufacturer {

    private static final String PRODUCT_MANUFACTURER_SONY = "Sony";
    private static boolean sIsThirdParty = false;
    private static boolean sIsSet = false;

    /**
     * Private constructor to avoid giving Util classes a public constructor.
     */
    private DeviceManufacturer() {
    }

    /**
     * Checks if this is a non-sony device.
     * @return true if third-party.
     */
    public static boolean isThirdParty() {
        if (!sIsSet) {
            // Falls back to Build.MANUFACTURER when nothing has been set yet.
            isThirdParty(Build.MANUFACTURER);
        }
        return sIsThirdParty;
    }

    /**
     * Checks if device manufacturer is another that Sony.
     * @param deviceManufacturer The device manufacturer to be compared with Sony.
     * @return true if third-party.
     */
    public static boolean isThirdParty(String deviceManufacturer) {
        // The first call fixes the result. Later calls ignore their argument. A null argument on
        // the first call throws.
        if (!sIsSet) {
            sIsThirdParty = !deviceManufacturer.equalsIgnoreCase(PRODUCT_MANUFACTURER_SONY);
            sIsSet = true;
        }
        return sIsThirdParty;
    }
}
