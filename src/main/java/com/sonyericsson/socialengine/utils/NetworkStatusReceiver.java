package com.sonyericsson.socialengine.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Pair;

/**
 * NetworkStatusReceiver listens to change in currently connected network.
 * <p>
 * Methods on this class must be called on the UI-thread.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

    /**
     * Guards against registering twice or unregistering while not registered. unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean mRegisteredReceiver;
    private ConnectivityListener mListener;

    private final Context mContext;

    public interface ConnectivityListener {
        public void onNetworkAvailabilityChanged(boolean connected);
    }

    /**
     * listener may be null. reportConnectivityStatus and onReceive then do nothing until
     * setListener supplies one.
     */
    public NetworkStatusReceiver(Context context, ConnectivityListener listener) {
        mListener = listener;
        mContext = context;
    }

    public void setListener(ConnectivityListener listener){
        mListener = listener;
    }

    /**
     * Start listening for network connection change. The listener, if set, is
     * called with the current connection status.
     */
    public synchronized void start() {
        if (!mRegisteredReceiver) {
            Logging.logI("Start listening to network connection.");

            IntentFilter networkIntent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(this, networkIntent);

            mRegisteredReceiver = true;
        }

        // If there is no change in network the broadcast will never trigger, report current status.
        reportConnectivityStatus();
    }

    /**
     * Stop listening for network connection change.
     */
    public synchronized void stop() {
        if (mRegisteredReceiver) {
            Logging.logI("Stop listening to network connection.");

            mContext.unregisterReceiver(this);
            mRegisteredReceiver = false;
        }
    }

    /**
     * Check if there currently is a network connection or not.
     *
     * @return Pair of the current connection status and the network type.
     */
    public Pair<Boolean, Integer> getConnectivityStatus() {
        return NetworkConnectivityUtil.hasNetworkConnection(mContext);
    }

    /**
     * Check if there currently is a network connection or not.
     *
     * @return Current connection status. True=Connected, False=Disconnected.
     */
    public boolean isConnected() {
        Pair<Boolean, Integer> connStatus = getConnectivityStatus();
        return connStatus.first;
    }

    /**
     * Asks ConnectivityManager directly instead of waiting for a broadcast.
     */
    private void reportConnectivityStatus() {
        if (mListener != null) {
            Pair<Boolean, Integer> connStatus = NetworkConnectivityUtil.hasNetworkConnection(mContext);
            mListener.onNetworkAvailabilityChanged(connStatus.first);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) &&
                mListener != null) {

            // A missing noConnectivity extra counts as connected. A missing networkType gives -1,
            // which the type check below drops.
            int networkType = intent.getIntExtra("networkType", -1);
            boolean status = !intent.getBooleanExtra("noConnectivity", false);

            // Only the types that hasNetworkConnection also accepts reach the listener, so both
            // paths agree on which networks count.
            if (NetworkConnectivityUtil.isValidNetworkConnection(networkType)) {
                mListener.onNetworkAvailabilityChanged(status);
            }
        }
    }
}
