// Stand-in for Google Play services cast (not served by any registry): a cast receiver device, read from the extras of a media route.
package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * A cast receiver device.
 */
public class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String mDeviceId;
    private final String mFriendlyName;

    private CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /**
     * @param extras the extras of a media route
     * @return the device the route stands for, or null if it is not a cast route
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Bundle device = extras.getBundle(EXTRA_CAST_DEVICE);
        return device != null ? new CastDevice(device.getString("deviceId"),
                device.getString("friendlyName")) : null;
    }

    /** @return the id of the device */
    public String getDeviceId() {
        return mDeviceId;
    }

    /** @return the name of the device */
    public String getFriendlyName() {
        return mFriendlyName;
    }
}
