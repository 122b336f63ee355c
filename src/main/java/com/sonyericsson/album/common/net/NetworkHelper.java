package com.sonyericsson.album.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Answers questions about the device's current network connection.
 */
public class NetworkHelper {

    private final Context mContext;

    private final ConnectivityManager mConnectivityManager;

    /**
     * Creates a helper.
     *
     * @param context a context.
     */
    public NetworkHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NetworkInfo getActiveNetworkInfo() {
        return mConnectivityManager == null ? null : mConnectivityManager.getActiveNetworkInfo();
    }

    /**
     * Checks if there is an active network, connected or on its way to be.
     *
     * @return true if a network is available.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Checks if the active network is connected.
     *
     * @return true if connected.
     */
    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Checks if the active connection is a Wi-Fi (or other non-mobile) connection.
     *
     * @return true if connected through Wi-Fi, ethernet or bluetooth.
     */
    public boolean isWifiConnection() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        int type = info.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET
                || type == ConnectivityManager.TYPE_BLUETOOTH;
    }

    /**
     * Checks if the active connection is a mobile data connection.
     *
     * @return true if connected through a mobile network.
     */
    public boolean isMobileConnection() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Checks if the active network is roaming.
     *
     * @return true if roaming.
     */
    public boolean isRoaming() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isRoaming();
    }

    /**
     * Checks if the active network is metered (the user may pay for the data).
     *
     * @return true if metered.
     */
    public boolean isActiveNetworkMetered() {
        return mConnectivityManager != null && mConnectivityManager.isActiveNetworkMetered();
    }

    /**
     * Checks if the airplane mode is on.
     *
     * @return true if the airplane mode is on.
     */
    public boolean isAirPlaneMode() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
