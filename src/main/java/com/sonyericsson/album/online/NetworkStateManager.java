package com.sonyericsson.album.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.util.OnlineUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class that manages network state listener creation and communication. We centralize the
 * network state listening here, so that we do not have to create duplicate network state listeners
 * across the application.
 * <p>
 * Use: Call <code>NetworkStateManager.INSTANCE.register(context, listener)
 * </code> to start listening. Remember to unregister your listener when done.
 * <p>
 * The network state listener is only registered once, no matter how many times <code>register()
 * </code> is called. Multiple listeners are handled automatically, and the state listener will only
 * be unregistered once the last listener is unregistered.
 */
public enum NetworkStateManager {

    /**
     * The enum's single constant holds the only listener list and receiver, so every caller shares
     * one connectivity receiver.
     */
    INSTANCE;

    private final List<NetworkStateListener> mListeners = new ArrayList<NetworkStateListener>();
    private BroadcastReceiver mReceiver;

    /**
     * Registers a network state listener. Does nothing if all the services are disabled.
     *
     * @param listener The listener to receive network state change events.
     */
    public void register(Context context, NetworkStateListener listener) {
        // This check runs before the lock, so a listener passed in while all services are disabled
        // is never added, and a later unregister with it finds nothing and does nothing.
        if (OnlineUtils.isAllServiceDisabled(context)) {
            //don't connect if we disabled all the services
            return;
        }

        synchronized (mListeners) {
            // The receiver is created and registered only for the first listener; later listeners
            // are just appended to the list.
            if (mListeners.isEmpty()) {
                //create receiver
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        evaluateNetworkState(context, intent);
                    }
                };
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                // CONNECTIVITY_ACTION is a sticky broadcast, so registering usually delivers the
                // current state at once, which is why onNetworkRestored can fire without a real
                // change.
                context.registerReceiver(mReceiver, filter);
            }
            // The list allows duplicates: adding the same listener twice gives it two callbacks
            // per event, and it then needs two unregister calls.
            mListeners.add(listener);
        }
    }

    /**
     * Unregisters a network state listener.
     *
     * @param listener The listener to be removed.
     */
    public void unregister(Context context, NetworkStateListener listener) {
        synchronized (mListeners) {
            // Only a listener that was actually in the list can unregister the receiver, so an
            // unknown listener never unregisters it. Only one occurrence is removed per call.
            if (mListeners.remove(listener)) {
                if (mListeners.isEmpty()) {
                    // mReceiver keeps its old reference afterwards; the next first registration
                    // replaces it with a new receiver.
                    context.unregisterReceiver(mReceiver);
                }
            }
        }
    }

    private void evaluateNetworkState(Context context, Intent intent) {
        // A missing extra defaults to false, so NetworkHelper makes the final connected check.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                false);
        if (!noConnectivity) {
            NetworkHelper networkHelper = new NetworkHelper(context);
            if (networkHelper.isConnected()) {
                // Callbacks run on a snapshot taken under the lock and are made outside it, so a
                // listener may call register or unregister from its callback without breaking the
                // iteration.
                List<NetworkStateListener> copyList = getListenersCopy();
                for (NetworkStateListener listener : copyList) {
                    listener.onNetworkRestored(networkHelper.isRoaming(),
                            networkHelper.isMobileConnection(), networkHelper.isWifiConnection());
                }
            } else {
                reportNetworkLost();
            }
        } else {
            reportNetworkLost();
        }
    }

    private List<NetworkStateListener> getListenersCopy() {
        synchronized (mListeners) {
            List<NetworkStateListener> copyList =
                    new ArrayList<NetworkStateListener>(mListeners);
            return copyList;
        }
    }

    private void reportNetworkLost() {
        List<NetworkStateListener> copyList = getListenersCopy();
        for (NetworkStateListener listener : copyList) {
            listener.onNetworkLost();
        }
    }

    /**
     * Listener for network state changes.
     */
    public interface NetworkStateListener {

        /**
         * When the network connection is restored, this method is called to determine current
         * network state. It gets additional information about the connection. There is no need to
         * recheck the mobile data/WiFi connection in this scenario.
         * NOTE! Since network restored is also called on initial registration in case we already
         * have a data connection this method might be called even if not explicit change in network
         * state occurs. Use it at your own risk!
         *
         * @param roaming If true, we are currently roaming. If false, we are not.
         * @param mobile If true, we have a mobile data connection. If false, we have a WiFi or no
         *            connection.
         * @param wifi If true, we have a WiFi connection. If false, we have a mobile or no
         *            connection.
         */
        void onNetworkRestored(boolean roaming, boolean mobile, boolean wifi);

        /**
         * When the network connection is lost, this method is called, indicating that no
         * connectivity is available.
         */
        void onNetworkLost();
    }

}
