package com.sonyericsson.album.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.album.common.net.NetworkHelper;

/**
 * {@link DeviceStateMonitor} provide features of monitoring device status flag.<br>
 * This monitor also notifies its listener of device status change.<br>
 */
public class DeviceStateMonitor {

    private Context mContext;
    private int mCurrentState;
    private DeviceStateListener mListener;
    private SettingsReceiver mSettingsReceiver;
    private NetworkHelper mNetworkHelper;

    /**
     * Device state flag definition
     */
    public enum DeviceState {
        /**
         * Each state is a distinct bit, so several can be combined in one int flag. New values
         * must use a single unused bit.
         */
        STAMINA(1 << 0),
        DATA_SAVER(1 << 1),
        DOZE(1 << 2),
        AIR_PLANE(1 << 3);

        private final int state;

        DeviceState(int flag) {
            state = flag;
        }

        public int getFlag() {
            return state;
        }
    }

    /**
     * Device state listener which receive changed device state.
     */
    public interface DeviceStateListener {
        void onChanged(int currentState);
    }

    /**
     * Add {@link DeviceState} to base flag.
     *
     * @param flagA base flag which need added value.
     * @param target target state need add
     * @return device's state flag
     */
    private int calculateState(int flagA, DeviceState target) {
        return Flags.add(flagA, target.getFlag());
    }

    /**
     * {@link DeviceStateMonitor}'s default constructor.
     *
     * @param context application's context
     */
    public DeviceStateMonitor(Context context) {
        mContext = context;
        mNetworkHelper = new NetworkHelper(context);
    }

    /**
     * Register to monitor device's {@link DeviceState}
     *
     * @param listener listener instance.
     */
    public void register(DeviceStateListener listener) {
        // Calling register again only swaps the listener. The receiver is registered once, until
        // unregister clears it.
        mListener = listener;
        if (mSettingsReceiver == null) {
            IntentFilter filter = new IntentFilter();
            mSettingsReceiver = new SettingsReceiver();
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            mContext.registerReceiver(mSettingsReceiver, filter);
        }
    }

    /**
     * Unregister to recevie device's status any more.
     */
    public void unregister() {
        mListener = null;
        if (mSettingsReceiver != null) {
            mContext.unregisterReceiver(mSettingsReceiver);
            mSettingsReceiver = null;
        }
    }

    /**
     * Get device's current {@link DeviceState} flag.
     *
     * @return device state flag
     */
    public int getDeviceState() {
        // The flag is rebuilt from zero on every call and cached in mCurrentState. The receiver
        // later compares against that cached value.
        int state = 0;
        if (isStaminaModeEnabled()){
            state = calculateState(state, DeviceState.STAMINA);
        }
        if (isDataSaverEnabled()){
            state = calculateState(state, DeviceState.DATA_SAVER);
        }
        if (isDozeModeEnabled()) {
            state = calculateState(state, DeviceState.DOZE);
        }
        if (isAirPlaneMode()){
            state = calculateState(state, DeviceState.AIR_PLANE);
        }
        mCurrentState = state;
        return mCurrentState;
    }

    /**
     * Stamina mode or not
     *
     * @return true: stamina mode
     */
    private boolean isStaminaModeEnabled() {
        return false;
    }

    /**
     * Data saver mode or not
     * TODO implement logic to judge data saver is enabled or not.
     *
     * @return true: data saver
     */
    private boolean isDataSaverEnabled() {
        return false;
    }

    /**
     * Doze mode or not
     *
     * @return true: doze mode
     */
    private boolean isDozeModeEnabled() {
        return false;
    }

    /**
     * Air plane mode or not
     *
     * @return true: air plane mode is enabled
     */
    private boolean isAirPlaneMode() {
        return mNetworkHelper.isAirPlaneMode();
    }

    /**
     * Device flag update. Set or Clear {@link DeviceState} find by parameter.
     *
     * @param flag base flag which need update
     * @param set true -> set the flag, false -> clear the flag
     * @param place flag which need to update
     * @return updated device state flag
     */
    private int updateState(int flag, boolean set, DeviceState place) {
        return set ? Flags.add(flag, place.getFlag()) : Flags.clear(flag, place.getFlag());
    }

    /**
     * Judge the {@link DeviceState} is enabled or disabled
     *
     * @param flag base flag
     * @param place compared flag
     * @return true -> enabled, false -> disabled
     */
    public boolean isEnabled(int flag, DeviceState place) {
        // Every bit of place must be set. Since each state is a single bit, this is a plain bit
        // test.
        return (flag & place.getFlag()) == place.getFlag();
    }

    /**
     * {@link BroadcastReceiver} is which detect device state change.
     */
    private class SettingsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Starts from the last cached flag, so a change is relative to the latest
            // getDeviceState call or broadcast. Before either has happened, the base is 0.
            int state = mCurrentState;
            switch (action) {
                case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                    // A missing "state" extra reads as false and clears the AIR_PLANE bit.
                    boolean airPlaneMode = intent.getBooleanExtra("state", false);
                    state = updateState(state, airPlaneMode, DeviceState.AIR_PLANE);
                    break;
                default:
                    break;
            }
            // The listener hears only real transitions. A repeated broadcast with an unchanged
            // value is dropped.
            if (mCurrentState != state) {
                mCurrentState = state;
                mListener.onChanged(mCurrentState);
            }
        }
    }
}
