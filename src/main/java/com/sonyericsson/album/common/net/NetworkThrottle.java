/*
 * Turns device-state broadcasts into allow or restrict callbacks for heavy network work. The
 * constructor picks, by SDK level, an observer that decides which broadcasts to register for and a
 * matching receiver that reads the live device state on each broadcast and calls the listener.
 * Below 23 only connectivity counts; 23 adds device idle mode; 24 and up adds screen and charging
 * state. Nothing is reported until activate registers the receiver, and deactivate later
 * unregisters it with the same stored context. A handled broadcast is not checked against the
 * previous state, so the same state can be reported many times in a row.
 */
package com.sonyericsson.album.common.net;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

/**
 * Can be used to monitor whether to apply heavy device network operations,
 * based on device state.
 */
public class NetworkThrottle {

    /**
     * Can be implemented to receive information about the device state regarding network access.
     */
    public interface NetworkThrottleListener {

        /**
         * Called by network throttler when network access is allowed, follows
         * from running device state conditions.
         *
         * @param context The context that called this method.
         */
        void onNetworkAvailable(Context context);

        /**
         * Called by network throttler when network access should be avoided, follows
         * from running device state conditions.
         *
         * @param context The context that called this method.
         */
        void onNetworkRestricted(Context context);

    }

    /**
     * Makes activate and deactivate idempotent: the receiver is registered at most once and only
     * unregistered while registered, since the framework throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    private boolean mActivated;

    /**
     * Used for both registering and unregistering, because the framework requires
     * unregisterReceiver to be called on the same context the receiver was registered with.
     */
    private Context mContext;

    /**
     * The observer's intent filter and the receiver's action handling must agree, so the
     * constructor always builds both from the same SDK branch and they never change afterwards.
     */
    private final DeviceStateObserver mObserver;

    private final BroadcastReceiver mReceiver;

    /**
     * Returns a new {@code NetworkThrottle} instance.
     * Used to monitor device state conditions (warning: not self initializing, call activate to update).
     *
     * @param context The context in which the network throttler will be used.
     * @param listener Receiver for device state condition evaluations.
     */
    public NetworkThrottle(Context context, NetworkThrottleListener listener) {
        mContext = context;

        // The newest applicable branch wins, so a device on SDK 25 gets the Nougat pair and one on
        // SDK 22 gets the fallback pair.
        if (Build.VERSION.SDK_INT >= 24) {
            mObserver = new DeviceStateObserverImplNougat();
            mReceiver = new DeviceStateReceiverImplNougat(listener);
        } else if (Build.VERSION.SDK_INT >= 23) {
            mObserver = new DeviceStateObserverImplMarshmallow();
            mReceiver = new DeviceStateReceiverImplMarshmallow(listener);
        } else {
            mObserver = new DeviceStateObserverImplFallback();
            mReceiver = new DeviceStateReceiverImplFallback(listener);
        }
    }

    /**
     * Activate the network throttler by registering a receiver for observing device state.
     * Call this method before using the network throttler.
     */
    public synchronized void activate() {
        // No evaluation happens here; the listener hears nothing until the first matching
        // broadcast arrives after registration.
        if (!mActivated) {
            mObserver.register(mContext, mReceiver);
            mActivated = true;
        }
    }

    /**
     * Deactivate the network throttler by unregistering the receiver.
     * Call this method after using the network throttler.
     */
    public synchronized void deactivate() {
        // A no-op when not activated, so deactivate may be called repeatedly or without a prior
        // activate.
        if (mActivated) {
            mObserver.unregister(mContext, mReceiver);
            mActivated = false;
        }
    }

    /*package protected*/ interface DeviceStateObserver {
        /**
         * Registers a receiver for device state broadcasts.
         *
         * @param context The context registering the receiver.
         * @param receiver The receiver to register.
         */
        void register(Context context, BroadcastReceiver receiver);

        /**
         * Unregisters a receiver from receiving device state broadcasts.
         *
         * @param context The context unregistering the receiver.
         * @param receiver The receiver to unregister.
         */
        void unregister(Context context, BroadcastReceiver receiver);
    }

    /**
     * Used below SDK 23; registers for connectivity changes only.
     */
    private static class DeviceStateObserverImplFallback implements DeviceStateObserver {

        @Override
        public void register(Context context, BroadcastReceiver receiver) {
            final IntentFilter deviceStateFilter = new IntentFilter();
            deviceStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, deviceStateFilter);
        }

        @Override
        public void unregister(Context context, BroadcastReceiver receiver) {
            context.unregisterReceiver(receiver);
        }

    }

    private static class DeviceStateReceiverImplFallback extends AbstractDeviceStateReceiver {

        public DeviceStateReceiverImplFallback(NetworkThrottleListener listener) {
            super(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored and produce no callback.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkHelper networkHelper = new NetworkHelper(context);
                boolean isConnected = networkHelper.isConnected();
                // The broadcast's no-connectivity flag decides; the live isConnected value is only
                // its default, so a broadcast without the extra falls back to the current
                // connection state.
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, !isConnected);
                boolean available = !noConnectivity;
                onDeviceStateChanged(context, available);
            }
        }

        /**
         * Maps true to an available dispatch and false to a restricted one, with no deduplication
         * against the previous call.
         */
        private void onDeviceStateChanged(Context context, boolean available) {
            if (available) {
                dispatchNetworkAvailable(context);
            } else {
                dispatchNetworkRestricted(context);
            }
        }
    }

    /**
     * Used on SDK 23; adds the device idle (Doze) mode change broadcast to the connectivity one.
     */
    @TargetApi(23)
    private static class DeviceStateObserverImplMarshmallow implements DeviceStateObserver {

        @Override
        public void register(Context context, BroadcastReceiver receiver) {
            final IntentFilter deviceStateFilter = new IntentFilter();
            deviceStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            deviceStateFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            context.registerReceiver(receiver, deviceStateFilter);
        }

        @Override
        public void unregister(Context context, BroadcastReceiver receiver) {
            context.unregisterReceiver(receiver);
        }

    }

    @TargetApi(23)
    private static class DeviceStateReceiverImplMarshmallow extends AbstractDeviceStateReceiver {

        /**
         * Delay in milliseconds before the state is read again after idle mode ends without a
         * connection, so a connection that returns shortly afterwards is still reported as
         * available.
         */
        private static final int REEVALUATE_DEVICE_STATE_DELAY_MILLIS = 1000;

        public DeviceStateReceiverImplMarshmallow(NetworkThrottleListener listener) {
            super(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Idle mode and the live connection are read on every broadcast, whichever action it
            // carries.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            NetworkHelper networkHelper = new NetworkHelper(context);
            boolean isDeviceIdleMode = powerManager.isDeviceIdleMode();
            boolean isConnected = networkHelper.isConnected();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Example: a connectivity broadcast saying connected while the device is idle
                // still dispatches restricted, because idle mode overrides connectivity.
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, !isConnected);
                boolean available = !noConnectivity;
                onDeviceStateChanged(context, available, isDeviceIdleMode);
            } else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                // Idle-mode broadcasts carry no connectivity extra, so the live connection state
                // is used; leaving idle while disconnected first reports restricted and then
                // schedules one recheck.
                onDeviceStateChanged(context, isConnected, isDeviceIdleMode);
                if (!isConnected && !isDeviceIdleMode) {
                    // Left idle mode without a connection: check the state again after a delay.
                    reevaluateDeviceState(context, REEVALUATE_DEVICE_STATE_DELAY_MILLIS);
                }
            }
        }

        /**
         * Available only when connected and not idle; connected and not idle gives available, and
         * every other combination gives restricted.
         */
        private void onDeviceStateChanged(Context context, boolean available, boolean isDeviceIdleMode) {
            if (available && !isDeviceIdleMode) {
                dispatchNetworkAvailable(context);
            } else {
                dispatchNetworkRestricted(context);
            }
        }

        private void reevaluateDeviceState(final Context context, int delay) {
            // The Handler binds to the calling thread's looper, which for a receiver registered
            // without a handler is the main thread; after the delay the Runnable reads idle mode
            // and connection afresh and dispatches exactly once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    NetworkHelper networkHelper = new NetworkHelper(context);
                    boolean isDeviceIdleMode = powerManager.isDeviceIdleMode();
                    boolean isConnected = networkHelper.isConnected();
                    onDeviceStateChanged(context, isConnected, isDeviceIdleMode);
                }
            }, delay);
        }
    }

    /**
     * Used on SDK 24 and up; adds screen on and off plus charging start and stop broadcasts to
     * connectivity.
     */
    @TargetApi(24)
    private static class DeviceStateObserverImplNougat implements DeviceStateObserver {

        @Override
        public void register(Context context, BroadcastReceiver receiver) {
            final IntentFilter deviceStateFilter = new IntentFilter();
            deviceStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            deviceStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            deviceStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            deviceStateFilter.addAction(BatteryManager.ACTION_CHARGING);
            deviceStateFilter.addAction(BatteryManager.ACTION_DISCHARGING);
            context.registerReceiver(receiver, deviceStateFilter);
        }

        @Override
        public void unregister(Context context, BroadcastReceiver receiver) {
            context.unregisterReceiver(receiver);
        }

    }

    @TargetApi(24)
    private static class DeviceStateReceiverImplNougat extends AbstractDeviceStateReceiver {

        public DeviceStateReceiverImplNougat(NetworkThrottleListener listener) {
            super(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Interactivity, charging and connection are all read live on each broadcast, so
            // screen and battery broadcasts only serve as triggers.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            NetworkHelper networkHelper = new NetworkHelper(context);
            boolean isInteractive = powerManager.isInteractive();
            boolean isCharging = batteryManager.isCharging();
            boolean isConnected = networkHelper.isConnected();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, !isConnected);
                boolean available = !noConnectivity;
                onDeviceStateChanged(context, available, isInteractive, isCharging);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)
                    || Intent.ACTION_SCREEN_OFF.equals(action)
                    || BatteryManager.ACTION_CHARGING.equals(action)
                    || BatteryManager.ACTION_DISCHARGING.equals(action)) {
                // Screen and charging broadcasts carry no connectivity extra, so the live
                // connection state stands in for it.
                onDeviceStateChanged(context, isConnected, isInteractive, isCharging);
            }
        }

        private void onDeviceStateChanged(Context context, boolean available, boolean isInteractive, boolean isCharging) {
            // Restriction applies when the screen is off and the device is on battery. Example:
            // connected, screen off, unplugged gives restricted; the same while charging gives
            // available; screen on gives available whenever connected.
            boolean dropouts = !isInteractive && !isCharging;
            if (available && !dropouts) {
                dispatchNetworkAvailable(context);
            } else {
                dispatchNetworkRestricted(context);
            }
        }
    }

    private static class DeviceStateObserverImplDebug implements DeviceStateObserver {

        @Override
        public void register(Context context, BroadcastReceiver receiver) {
            final IntentFilter deviceStateFilter = new IntentFilter();
            deviceStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            deviceStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(receiver, deviceStateFilter);
        }

        @Override
        public void unregister(Context context, BroadcastReceiver receiver) {
            context.unregisterReceiver(receiver);
        }

    }

    private static class DeviceStateReceiverImplDebug extends AbstractDeviceStateReceiver {

        public DeviceStateReceiverImplDebug(NetworkThrottleListener listener) {
            super(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                dispatchNetworkAvailable(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                dispatchNetworkRestricted(context);
            }
        }
    }

    /**
     * Holds the listener for the SDK-specific receivers; a null listener turns every dispatch into
     * a no-op instead of failing.
     */
    abstract static class AbstractDeviceStateReceiver extends BroadcastReceiver {

        private NetworkThrottleListener mListener;

        public AbstractDeviceStateReceiver(NetworkThrottleListener listener) {
            mListener = listener;
        }

        protected void dispatchNetworkRestricted(Context context) {
            if (mListener != null) {
                mListener.onNetworkRestricted(context);
            }
        }

        protected void dispatchNetworkAvailable(Context context) {
            if (mListener != null) {
                mListener.onNetworkAvailable(context);
            }
        }

    }

}
