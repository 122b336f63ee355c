package com.sonyericsson.album.common.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum singleton: all listeners share one connectivity receiver, which is registered only while at
 * least one listener is present.
 */
public enum NetworkStateManager {

    /**
     * Singleton instance.
     */
    INSTANCE;

    /**
     * Network state listener.
     */
    public interface NetworkStateListener {
        /**
         * Called when a network connection is established.
         * @param isRoaming because the device is registered on a remote network.
         * @param isMobile because the device is connected to a mobile network.
         * @param isWifi because the device is connected to a wifi network.
         */
        void onNetworkRestored(boolean isRoaming, boolean isMobile, boolean isWifi);

        /**
         * Called when no more network connections are established.
         */
        void onNetworkLost();
    }

    /**
     * Created when the first listener is added and replaced on the next empty-to-non-empty
     * transition; read and written only under the mListeners lock.
     */
    private BroadcastReceiver mReceiver;

    /**
     * The context mReceiver was registered with; guarded by the mListeners lock.
     */
    private Context mReceiverContext;

    private final List<NetworkStateListener> mListeners = new ArrayList<NetworkStateListener>();

    /**
     * Registers a listener with the network state manager.
     * If this is the first registered listener, the listener's broadcast receiver is registered.
     *
     * @param context The context in which the broadcast receiver should be registered.
     * @param listener The {@link NetworkStateManager.NetworkStateListener} to be notified
     * @see #unregister(Context, NetworkStateListener)
     */
    public void register(final Context context, NetworkStateListener listener) {
        // Holding the lock across registerReceiver keeps the empty check, receiver creation and
        // add atomic with unregister.
        synchronized (mListeners) {
            // Only the first listener creates and registers the receiver. A listener added twice
            // is stored twice, gets two callbacks and needs two unregister calls.
            if (mListeners.isEmpty()) {
                mReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, final Intent intent) {
                        evaluateNetworkState(context, intent);
                    }

                };

                context.registerReceiver(mReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                mReceiverContext = context;
            }

            mListeners.add(listener);
        }
    }

    /**
     * Unregisters a listener from the network state manager.
     * If this was the last registered listener, the listener's broadcast receiver is unregistered.
     *
     * @param context The caller's context; the broadcast receiver is unregistered from the
     * context it was registered with.
     * @param listener The {@link NetworkStateManager.NetworkStateListener} to be removed
     * @see #register(Context, NetworkStateListener)
     */
    public void unregister(Context context, NetworkStateListener listener) {
        synchronized (mListeners) {
            // An unknown listener makes remove return false, so nothing changes and the receiver
            // stays registered.
            if (mListeners.remove(listener)) {
                if (mListeners.isEmpty()) {
                    mReceiverContext.unregisterReceiver(mReceiver);
                    mReceiverContext = null;
                }
            }
        }
    }

    /**
     * A missing EXTRA_NO_CONNECTIVITY counts as connected. Restored is reported only if
     * NetworkHelper also sees a connection; every other case reports lost.
     */
    private void evaluateNetworkState(Context context, final Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if (!noConnectivity) {
            NetworkHelper networkHelper = new NetworkHelper(context);
            if (networkHelper.isConnected()) {
                // Iterating a copy lets a listener unregister from inside its callback, and keeps
                // the lock released while callbacks run.
                for (NetworkStateListener listener : getListenersCopy()) {
                    listener.onNetworkRestored(networkHelper.isRoaming(),
                            networkHelper.isMobileConnection(),
                            networkHelper.isWifiConnection());
                }
                // Return so a restored event is never followed by a lost event for the same
                // broadcast.
                return;
            }
        }

        reportNetworkLost();
    }

    private List<NetworkStateListener> getListenersCopy() {
        synchronized (mListeners) {
            return new ArrayList<NetworkStateListener>(mListeners);
        }
    }

    private void reportNetworkLost() {
        for (NetworkStateListener listener : getListenersCopy()) {
            listener.onNetworkLost();
        }
    }

}
