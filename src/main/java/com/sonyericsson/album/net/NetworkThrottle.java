/*
 * Watches device state through broadcasts and tells a listener whether network use is allowed
 * right now. The constructor picks an observer and receiver pair by platform level: the observer
 * chooses which broadcast actions reach the receiver, and the receiver turns each broadcast into
 * an available or restricted callback. activate and deactivate register and unregister that
 * receiver, and a flag guards each so repeated calls do nothing. Receivers never compare with the
 * previous outcome, so the listener may hear the same state several times in a row.
 */
package com.sonyericsson.album.net;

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

import com.sonyericsson.album.common.net.NetworkHelper;

/**
 * NetworkThrottle help class to ease handling of network usage depending on device state.
 */
public class NetworkThrottle {
    /**
     * Listener for network throttle activities.
     */
    public interface NetworkThrottleListener {
        /**
         * Network is available to use.
         * @param context The context.
         */
        void onNetworkAvailable(Context context);

        /**
         * Network is restricted, if the network was previously available.
         * Used for e.g. Doze.
         * @param context The context.
         */
        void onNetworkRestricted(Context context);
    }

    /**
     * Registration strategy for the receiver: each implementation fixes the action set the
     * receiver is subscribed to, and unregister must undo the matching register.
     */
    interface DeviceStateObserver {
        void register(Context context, BroadcastReceiver receiver);

        void unregister(Context context, BroadcastReceiver receiver);
    }

    private final DeviceStateObserver mObserver;

    /**
     * Created once in the constructor and reused, because unregisterReceiver matches by instance
     * and must get the same object that was registered.
     */
    private final BroadcastReceiver mReceiver;

    /**
     * Used for both register and unregister, so both calls go through the same context.
     */
    private Context mContext;

    /**
     * Prevents double registration and also prevents unregistering a receiver that is not
     * registered, which makes Context.unregisterReceiver throw IllegalArgumentException.
     */
    private boolean mActivated;

    /**
     * Constructs a network throttle object.
     * @param context The context.
     * @param listener Listener for network throttle activities.
     */
    public NetworkThrottle(Context context, NetworkThrottleListener listener) {
        mContext = context;
        // Checked from the newest level down: N and above also react to screen and charging
        // changes, M reacts to device idle mode, and older levels only react to connectivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mObserver = new DeviceStateObserverImplNougat();
            mReceiver = new DeviceStateReceiverImplNougat(listener);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mObserver = new DeviceStateObserverImplMarshmallow();
            mReceiver = new DeviceStateReceiverImplMarshmallow(listener);
        } else {
            mObserver = new DeviceStateObserverImplFallback();
            mReceiver = new DeviceStateReceiverImplFallback(listener);
        }
    }

    /**
     * Activates listening and monitoring of network state changes.
     * Make sure to {@link #deactivate()} before releasing the reference to the object.
     */
    public synchronized void activate() {
        if (!mActivated) {
            mObserver.register(mContext, mReceiver);
            mActivated = true;
        }
    }

    /**
     * De-activates listening and monitoring of network state changes.
     */
    public synchronized void deactivate() {
        if (mActivated) {
            mObserver.unregister(mContext, mReceiver);
            mActivated = false;
        }
    }

    /**
     * Debug pairing that subscribes only to screen on and off; connectivity is not considered at
     * all.
     */
    private static class DeviceStateObserverImplDebug implements DeviceStateObserver {
        @Override
        public void register(Context context, BroadcastReceiver receiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(receiver, filter);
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
            // Screen on maps straight to available and screen off to restricted, with no check of
            // the connection.
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                dispatchNetworkAvailable(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                dispatchNetworkRestricted(context);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static class DeviceStateObserverImplNougat implements DeviceStateObserver {
        @Override
        public void register(Context context, BroadcastReceiver receiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Charging and discharging are subscribed by literal action strings; onReceive
            // compares against the same literals, so both places must change together.
            filter.addAction("android.os.action.CHARGING");
            filter.addAction("android.os.action.DISCHARGING");
            context.registerReceiver(receiver, filter);
        }

        @Override
        public void unregister(Context context, BroadcastReceiver receiver) {
            context.unregisterReceiver(receiver);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static class DeviceStateReceiverImplNougat extends AbstractDeviceStateReceiver {

        public DeviceStateReceiverImplNougat(NetworkThrottleListener listener) {
            super(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Interactive, charging and connected are all read live on each broadcast, so the
            // outcome reflects the whole current state and not only the event that arrived.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean interactive = powerManager.isInteractive();
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            boolean charging = batteryManager.isCharging();
            NetworkHelper networkHelper = new NetworkHelper(context);
            boolean connected = networkHelper.isConnected();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The extra overrides the helper's answer; its default of !connected keeps the
                // helper's value when the extra is missing. Example: helper says connected, extra
                // absent, getBooleanExtra returns false, so connected stays true; extra true gives
                // connected false.
                connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
                onDeviceStateChanged(context, connected, interactive, charging);
            } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)
                    || "android.os.action.CHARGING".equals(action)
                    || "android.os.action.DISCHARGING".equals(action)) {
                // These actions carry no state of their own; they only trigger a re-evaluation of
                // the values read above.
                onDeviceStateChanged(context, connected, interactive, charging);
            }
        }

        /**
         * Restricted when there is no connection, or when the screen is off and the device is not
         * charging. Example: connected, screen off, on a charger gives available; connected,
         * screen off, on battery gives restricted.
         */
        private void onDeviceStateChanged(Context context, boolean connected, boolean interactive, boolean charging) {
            boolean deviceIdleMode = false;
            if (!interactive && !charging) {
                // Light idle mode is assumed while the device is non-interactive and not charging.
                deviceIdleMode = true;
            }
            if (!connected || deviceIdleMode) {
                dispatchNetworkRestricted(context);
            } else {
                dispatchNetworkAvailable(context);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static class DeviceStateObserverImplMarshmallow implements DeviceStateObserver {
        @Override
        public void register(Context context, BroadcastReceiver receiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Idle mode change is subscribed by a literal action string that onReceive matches
            // exactly.
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
            context.registerReceiver(receiver, filter);
        }

        @Override
        public void unregister(Context context, BroadcastReceiver receiver) {
            context.unregisterReceiver(receiver);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static class DeviceStateReceiverImplMarshmallow extends AbstractDeviceStateReceiver {
        private static final int REEVALUATE_DEVICE_STATE_DELAY_MILLIS = 1000;

        public DeviceStateReceiverImplMarshmallow(NetworkThrottleListener listener) {
            super(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Idle mode is queried from PowerManager because the broadcast itself carries no idle
            // flag.
            boolean deviceIdleMode = powerManager.isDeviceIdleMode();
            NetworkHelper networkHelper = new NetworkHelper(context);
            boolean connected = networkHelper.isConnected();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
                onDeviceStateChanged(context, connected, deviceIdleMode);
            } else if ("android.os.action.DEVICE_IDLE_MODE_CHANGED".equals(action)) {
                // Dispatches first with the current values, so the listener gets an answer even if
                // the delayed recheck finds the same state.
                onDeviceStateChanged(context, connected, deviceIdleMode);

                // Not connected although idle mode has ended: check the device state again later.
                if (!connected && !deviceIdleMode) {
                    // Idle mode has ended but the helper still reports no connection; one recheck
                    // after 1000 ms gives the connection time to return, and a connectivity
                    // broadcast may also arrive and dispatch separately.
                    reevaluateDeviceState(context, REEVALUATE_DEVICE_STATE_DELAY_MILLIS);
                }
            }
        }

        /**
         * Restricted when disconnected or in idle mode; available only when connected and not
         * idle.
         */
        private void onDeviceStateChanged(Context context, boolean connected, boolean deviceIdleMode) {
            if (!connected || deviceIdleMode) {
                dispatchNetworkRestricted(context);
            } else {
                dispatchNetworkAvailable(context);
            }
        }

        /**
         * Reevaluates the device state after a delay.
         * @param context The context.
         * @param delayMillis The delay time in milliseconds to wait before evaluating device state.
         */
        private void reevaluateDeviceState(final Context context, int delayMillis) {
            // The Handler binds to the calling thread's Looper, which is the thread that ran
            // onReceive, so the recheck runs on that same thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // State is read again inside the runnable, not captured from onReceive, so the
                    // result reflects the device after the delay and may be either available or
                    // restricted.
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    boolean deviceIdleMode = powerManager.isDeviceIdleMode();
                    NetworkHelper networkHelper = new NetworkHelper(context);
                    boolean connected = networkHelper.isConnected();
                    onDeviceStateChanged(context, connected, deviceIdleMode);
                }
            }, delayMillis);
        }
    }

    /**
     * Connectivity is the only signal below M, so only that action is subscribed.
     */
    private static class DeviceStateObserverImplFallback implements DeviceStateObserver {
        @Override
        public void register(Context context, BroadcastReceiver receiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, filter);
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
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkHelper networkHelper = new NetworkHelper(context);
                boolean connected = networkHelper.isConnected();
                // Same override as on newer levels: the broadcast extra wins, and a missing extra
                // falls back to the helper's answer.
                connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
                onDeviceStateChanged(context, connected);
            }
        }

        /**
         * Without idle or screen information, restriction depends on the connection alone.
         */
        private void onDeviceStateChanged(Context context, boolean connected) {
            if (!connected) {
                dispatchNetworkRestricted(context);
            } else {
                dispatchNetworkAvailable(context);
            }
        }
    }

    /**
     * Shared base for all receivers: it holds the listener and routes both outcomes through
     * null-checked dispatch methods.
     */
    abstract static class AbstractDeviceStateReceiver extends BroadcastReceiver {

        /**
         * May be null; each dispatch then does nothing, and the receiver still evaluates state.
         */
        private NetworkThrottleListener mListener;

        public AbstractDeviceStateReceiver(NetworkThrottleListener listener) {
            mListener = listener;
        }

        /**
         * Dispatches that the network is usable.
         * @param context The context.
         */
        protected void dispatchNetworkAvailable(Context context) {
            // Called on every matching broadcast even if the previous dispatch was also available,
            // so listeners should tolerate repeats.
            if (mListener != null) {
                mListener.onNetworkAvailable(context);
            }
        }

        /**
         * Dispatches that the network is restricted (either no network or too restricted).
         * @param context The context.
         */
        protected void dispatchNetworkRestricted(Context context) {
            // Covers both no connection and a policy restriction such as idle mode; the listener
            // cannot tell which one applied.
            if (mListener != null) {
                mListener.onNetworkRestricted(context);
            }
        }
    }
}
