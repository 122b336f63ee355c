package com.sonyericsson.album.online.playmemories.autoupload.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Responsible for dealing with the Battery checks. Currently this checks if the phone is currently charging.
 */
public class BatteryHelper {

    /** Application context. */
    private final Context mContext;

    /**
     * Creates a BatteryHelper.
     *
     * @param context application context.
     */
    public BatteryHelper(Context context) {
        mContext = context;
    }

    /**
     * This is a check if the device is currently charging.
     *
     * @return true if device is charging.
     */
    public boolean isCharging() {
        // With a null receiver nothing is registered; the sticky battery intent is returned.
        Intent batteryStatusIntent = mContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryStatus = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        int plugged = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Any nonzero plugged value counts, including the -1 default when the extra is absent.
        boolean isWired = plugged != 0;
        boolean isBatteryCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;

        return isWired || isBatteryCharging;
    }
}
