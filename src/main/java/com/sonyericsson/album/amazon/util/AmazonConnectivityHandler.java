/*
 * Works out one connectivity state for Amazon uploads and reports changes to a single listener. It
 * combines the network connection, the "upload_wifi_only" setting and the device power and data
 * modes. On-demand calls to getDeviceState read all three sources fresh each time. Change events
 * come from three sources that register() hooks up: network loss or restore, device-state changes
 * and setting changes. register() stores the listener that these callbacks use, and unregister()
 * clears it and detaches all three sources.
 */
package com.sonyericsson.album.amazon.util;

import android.content.Context;

import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.common.net.NetworkStateManager;
import com.sonyericsson.album.common.util.DeviceStateMonitor;
import com.sonyericsson.album.settings.BackupSettings;
import com.sonyericsson.album.settings.BooleanValue;

/**
 * Handle the listen of connectivity.
 */
public class AmazonConnectivityHandler {

    /**
     * Network events carry flags, but they are ignored here. Instead the whole state is recomputed
     * with the restriction check. The null check drops events that arrive after unregister() has
     * cleared the listener.
     */
    private NetworkStateManager.NetworkStateListener mNetworkStateListener
            = new NetworkStateManager.NetworkStateListener() {
        @Override
        public void onNetworkLost() {
            if (mListener != null) {
                mListener.onChanged(getDeviceState());
            }
        }

        @Override
        public void onNetworkRestored(boolean isMobile, boolean isRoaming,
                                      boolean isMetered) {
            if (mListener != null) {
                mListener.onChanged(getDeviceState());
            }

        }
    };

    /**
     * Order decides precedence, because convertDeviceState returns on the first enabled mode. If
     * both doze and stamina are set, the result is DOZE_MODE_ENABLED.
     */
    private static final DeviceStateMonitor.DeviceState[] STATE_PRIORITY = {
            DeviceStateMonitor.DeviceState.DOZE,
            DeviceStateMonitor.DeviceState.DATA_SAVER,
            DeviceStateMonitor.DeviceState.STAMINA
    };
    private final Context mContext;
    private DeviceStateMonitor mDeviceStateMonitor;
    private final NetworkHelper mNetworkHelper;
    private final AmazonSettings mSettings;
    private AmazonConnectivityListener mListener;

    private AmazonConnectivityHandler(Context context) {
        mContext = context;
        mNetworkHelper = new NetworkHelper(context);
        mDeviceStateMonitor = new DeviceStateMonitor(context);
        mSettings = new AmazonSettings(context);
    }

    /**
     * Tests each priority mode against the deviceState value through the monitor. It falls back to
     * NETWORK_ENABLED when none of the listed modes is enabled.
     */
    private AmazonConnectivityState convertDeviceState(
            int deviceState) {
        for (DeviceStateMonitor.DeviceState state : STATE_PRIORITY) {
            if (mDeviceStateMonitor.isEnabled(deviceState, state)) {
                switch (state) {
                    case STAMINA:
                        return AmazonConnectivityState.STAMINA_MODE_ENABLED;
                    case DATA_SAVER:
                        return AmazonConnectivityState.DATA_SAVER_ENABLED;
                    case DOZE:
                        return AmazonConnectivityState.DOZE_MODE_ENABLED;
                }
            }
        }
        return AmazonConnectivityState.NETWORK_ENABLED;
    }

    /**
     * Precedence is restriction first, then no connection, then device modes, so a network problem
     * masks any power mode. Example: with checkRestriction true, the setting left at its default,
     * and the device on mobile data in doze, the result is NETWORK_RESTRICTED. A deviceState of 0
     * skips the mode lookup.
     */
    private AmazonConnectivityState getDeviceState(boolean checkRestriction, int deviceState) {
        if (checkRestriction && isNetworkRestricted()) {
            return AmazonConnectivityState.NETWORK_RESTRICTED;
        } else if (isNoNetworkConnection()) {
            return AmazonConnectivityState.NO_NETWORK;
        } else if (deviceState != 0) {
            return convertDeviceState(deviceState);
        }
        return AmazonConnectivityState.NETWORK_ENABLED;
    }

    /**
     * Return a new instance of the AmazonConnectivityHandler.
     *
     * @param context a context
     * @return a new instance
     */
    public static AmazonConnectivityHandler getInstance(
            Context context) {
        // Each call builds a separate handler with its own monitor and settings, so every instance
        // needs its own register and unregister.
        return new AmazonConnectivityHandler(context);
    }

    private boolean isNetworkRestricted() {
        // The network counts as restricted when it is not Wi-Fi or is metered, and only if the
        // wifi-only setting is on. That setting reads as true when it was never stored.
        return (!mNetworkHelper.isWifiConnection() || mNetworkHelper.isActiveNetworkMetered()) && mSettings.get(
                "upload_wifi_only", new BooleanValue(true)).get();
    }

    private boolean isNoNetworkConnection() {
        return !mNetworkHelper.isConnected();
    }

    /**
     * @return the state of the hardware
     */
    public AmazonConnectivityState getDeviceState() {
        return getDeviceState(true);
    }

    /**
     * @param checkRestriction should restriction state be used
     * @return the state of the hardware
     */
    public AmazonConnectivityState getDeviceState(
            boolean checkRestriction) {
        return getDeviceState(checkRestriction, mDeviceStateMonitor.getDeviceState());
    }

    /**
     * Register for state changes.
     *
     * @param listener the AmazonConnectivityListener
     */
    public void register(AmazonConnectivityListener listener) {
        // The listener is stored before any source is registered, so callbacks fired during
        // registration can reach it.
        mListener = listener;
        NetworkStateManager.INSTANCE.register(mContext, mNetworkStateListener);
        mDeviceStateMonitor.register(new DeviceStateMonitor.DeviceStateListener() {

            @Override
            public void onChanged(int deviceState) {
                // Uses the device state carried by the event instead of querying the monitor
                // again.
                mListener.onChanged(getDeviceState(true, deviceState));
            }
        });
        mSettings.register(new BackupSettings.SettingChangeListener() {
            @Override
            public void onChange(String key) {
                // Only this key can change the result, so other setting changes are ignored.
                if ("upload_wifi_only".equals(key)) {
                    mListener.onChanged(getDeviceState());
                }
            }
        });
    }

    /**
     * Unregister for state changes.
     */
    public void unregister() {
        // Cleared before detaching, so late network events hit the null check instead of a stale
        // listener.
        mListener = null;
        NetworkStateManager.INSTANCE.unregister(mContext, mNetworkStateListener);
        mDeviceStateMonitor.unregister();
        mSettings.unregister();
    }

    public enum AmazonConnectivityState {
        NO_NETWORK,
        NETWORK_ENABLED,
        NETWORK_RESTRICTED,
        DOZE_MODE_ENABLED,
        DATA_SAVER_ENABLED,
        STAMINA_MODE_ENABLED,
        AIR_PLANE_MODE_ENABLED
    }

    /**
     * The listener for state changes.
     */
    public interface AmazonConnectivityListener {

        /**
         * Called when state changes.
         *
         * @param newState the new state
         */
        void onChanged(AmazonConnectivityState newState);
    }
}
