/*
 * Classifies whether the device can run network work now. It tests conditions in a fixed priority
 * order and returns the first that applies as a DeviceState, combining NetworkHelper connection
 * queries with the upload_wifi_only setting.
 */
package com.sonyericsson.album.amazon.util;

import android.content.Context;

import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.settings.BooleanValue;

/**
 * Class for checking network state.
 */
public class DeviceStateEvaluator {

    private final Context mContext;
    private final NetworkHelper mNetworkHelper;
    private final AmazonSettings mSettings;

    /**
     * Builds a new instance on every call rather than sharing one.
     */
    public static DeviceStateEvaluator getInstance(Context context) {
        return new DeviceStateEvaluator(context);
    }

    private DeviceStateEvaluator(Context context) {
        mContext = context;
        mNetworkHelper = new NetworkHelper(context);
        mSettings = new AmazonSettings(context);
    }

    public enum DeviceState {
        NO_RESTRICTION,
        NETWORK_RESTRICTED,
        NO_NETWORK_CONNECTION,
        DOSE_MODE_ENABLED,
        DATA_SAVER_ENABLED,
        STAMINA_MODE_ENABLED
    }

    public DeviceState evaluateDeviceState() {
        return evaluateDeviceState(true);
    }

    /**
     * The first match wins. For example, on mobile data with upload_wifi_only true, the
     * no-argument overload returns NETWORK_RESTRICTED; passing false skips that test and, because
     * the device is connected, moves on to the mode checks.
     */
    public DeviceState evaluateDeviceState(boolean checkRestricted) {
        if (checkRestricted && isNetworkRestricted()) {
            return DeviceState.NETWORK_RESTRICTED;
        } else if (isNoNetworkConnection()) {
            return DeviceState.NO_NETWORK_CONNECTION;
        } else if (isDoseModeEnabled()) {
            return DeviceState.DOSE_MODE_ENABLED;
        } else if (isDataSaverEnabled()) {
            return DeviceState.DATA_SAVER_ENABLED;
        } else if (isStaminaModeEnabled()) {
            return DeviceState.STAMINA_MODE_ENABLED;
        } else {
            return DeviceState.NO_RESTRICTION;
        }
    }

    private boolean isNoNetworkConnection() {
        return !mNetworkHelper.isConnected();
    }

    private boolean isDoseModeEnabled() {
        return false;
    }

    private boolean isNetworkRestricted() {
        // Restricted means not on Wi-Fi while the Wi-Fi-only setting is true, so a Wi-Fi
        // connection is never restricted.
        return !mNetworkHelper.isWifiConnection()
                && mSettings.get("upload_wifi_only", new BooleanValue(true)).get();
    }

    private boolean isDataSaverEnabled() {
        return false;
    }

    private boolean isStaminaModeEnabled() {
        return false;
    }
}
