/*
 * Answers connectivity questions from the ConnectivityManager's active network and, while
 * monitoring, forwards connectivity and Wi-Fi Direct broadcasts to one listener. The constructor
 * fails fast if the context is null or the service cannot be obtained. startNetworkMonitor
 * registers a single receiver on the given context and later calls only swap the listener;
 * stopNetworkMonitor unregisters it and clears the listener, so each start should be paired with a
 * stop.
 */
package com.sonyericsson.album.video.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Arrays;
import java.util.List;

/**
 * ネットワークの接続状態をチェックするクラスです。
 * (ConnectivityManagerをラップしたもの)
 */
public final class ConnectedManagerWrapper {

    /**
     * Wifi Direct接続、もしくはネットワーク接続状態の変化を通知するリスナー
     */
    public interface Listener {
        /**
         * ネットワーク接続状態変化時に通知されます。
         */
        void onNetworkConnectionChanged();
        /**
         * Wifi Direct接続状態変化時に通知されます。
         *
         * @param connected true:接続中 false:切断
         */
        void onWifiDirectConnectionChanged(boolean connected);
    }

    /**
     * Network types that isWiFiConnected counts as connected: Wi-Fi, Ethernet and Bluetooth, so an
     * Ethernet connection also gives true while mobile data gives false.
     */
    private static final List<Integer> sNetworkList = Arrays.asList(
            ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_ETHERNET,
            ConnectivityManager.TYPE_BLUETOOTH);

    private final Context mContext;
    private final ConnectivityManagerWrapper mConnectivityManagerWrapper;
    /**
     * Replaced on each start and cleared on stop; the receiver reads it on every broadcast.
     */
    private Listener mListener;

    /**
     * Non-null exactly while a receiver is registered, so registration happens once and
     * unregistering happens only when registered.
     */
    private BroadcastReceiver mConnectivityReceiver;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @throws IllegalArgumentException context が null の場合に投げられます。
     * @throws IllegalStateException ConnectivityManagerが取得できない場合に投げられます。
     */
    public ConnectedManagerWrapper(final Context context)
            throws IllegalArgumentException, IllegalStateException {

        if (context == null) {
            throw new IllegalArgumentException("context and listener must NOT be null.");
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            throw new IllegalStateException("Could not get ConnectivityManager.");
        }
        mConnectivityManagerWrapper = new ConnectivityManagerWrapper(connectivityManager);
        // The given context is kept as is and later used to register and unregister the receiver.
        mContext = context;
    }

    /**
     * ネットワーク種別を返す
     *
     * @return ConnectivityManager.TYPE_XXX
     * @throws IllegalStateException NetworkInfoが取得できない場合に投げられます。
     */
    public int getNetworkType() throws IllegalStateException {
        NetworkInfo info = mConnectivityManagerWrapper.getActiveNetworkInfo();
        // No active network is reported as an exception rather than as a type value.
        if (info == null) {
            throw new IllegalStateException("Could not get NetworkInfo.");
        }
        return info.getType();
    }

    /**
     * Wifi接続の状態をチェックする.
     *
     * @return true:接続中 false:接続無し
     */
    public boolean isWiFiConnected() {
        boolean result = false;
        try {
            int networkType = getNetworkType();
            // Example: an active Ethernet network gives TYPE_ETHERNET, which is in the list, so
            // true; no active network throws and is caught as false.
            result = sNetworkList.contains(networkType);
        } catch (IllegalStateException e) {
            result = false;
        }
        return result;
    }

    /**
     * ネットワーク接続の状態をチェックする.
     *
     * @return true:接続中 false:接続無し
     */
    public boolean isNetworkConnected() {
        NetworkInfo activeNetwork = mConnectivityManagerWrapper.getActiveNetworkInfo();
        // An active network that is still connecting counts as not connected.
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    /**
     * モバイルネットワーク上の接続状態、
     * もしくはWifi Direct接続の変化をチェックし、
     * 変化時コールバックに通知する.
     *
     * @param listener 変化を通知するリスナー
     * @throws IllegalArgumentException listener が null の場合に投げられます。
     */
    public void startNetworkMonitor(final Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is not allowed to be null.");
        }
        mListener = listener;
        // Repeat calls skip registration, so a second start only changes the listener.
        if (mConnectivityReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            mConnectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Broadcasts that arrive after stop has cleared the listener are ignored.
                    if (mListener == null) {
                        return;
                    }

                    String action = intent.getAction();
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        mListener.onNetworkConnectionChanged();
                    } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                        NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                        // A Wi-Fi Direct broadcast without network info produces no callback.
                        if (info != null) {
                            mListener.onWifiDirectConnectionChanged(info.isConnected());
                        }
                    }
                }
            };
            mContext.registerReceiver(mConnectivityReceiver, filter);
        }
    }

    /**
     * モバイルネットワーク上の接続状態、
     * もしくはWifi Direct接続の変化のチェックを中止する.
     */
    public void stopNetworkMonitor() {
        // Calling stop twice, or without a start, only clears the listener.
        if (mConnectivityReceiver != null) {
            mContext.unregisterReceiver(mConnectivityReceiver);
            mConnectivityReceiver = null;
        }
        mListener = null;
    }

    /**
     * ConnectivityManagerの機能を利用するためのラッパークラス。
     */
    static class ConnectivityManagerWrapper {

        /**
         * Thin indirection over ConnectivityManager, giving the outer class one place that queries
         * the active network.
         */
        private ConnectivityManager mConnectivityManager;

        ConnectivityManagerWrapper(final ConnectivityManager connectivityManager) {
            mConnectivityManager = connectivityManager;
        }

        NetworkInfo getActiveNetworkInfo() {
            return mConnectivityManager.getActiveNetworkInfo();
        }
    }
}
