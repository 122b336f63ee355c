package com.sonyericsson.socialengine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

/**
 * NetworkConnectivityUtil is a utility class that can be used to retrieve current
 * network status.
 */
public class NetworkConnectivityUtil {

    private NetworkConnectivityUtil() {
    }

    /**
     * Utility method that returns current network status and the type.
     * It will not give any info on if the network speed is high enough
     * to retrieve data.
     *
     * @param context The Context that this is called in.
     * @return Pair [ true if there is network, network type (WIFI, MOBILE) ]
     */
    public static Pair<Boolean, Integer> hasNetworkConnection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        Pair<Boolean, Integer> connStatus;

        if (networkInfo != null && networkInfo.isConnected()) {
            if (isValidNetworkConnection(networkInfo.getType())) {
                // isConnected() was just checked, so first is always true in this branch.
                connStatus = Pair.create(networkInfo.isConnected(), networkInfo.getType());
            } else {
                connStatus = Pair.create(false, -1);
            }
        } else {
            connStatus = Pair.create(false, -1);
        }

        Logging.logI("Current network status:" + connStatus.first + ", " + connStatus.second);

        return connStatus;
    }

    /**
     * Package-private so that NetworkStatusReceiver filters broadcasts by the same set of types.
     */
    static boolean isValidNetworkConnection(int type) {
        return type == ConnectivityManager.TYPE_BLUETOOTH ||
                type == ConnectivityManager.TYPE_ETHERNET ||
                type == ConnectivityManager.TYPE_MOBILE ||
                type == ConnectivityManager.TYPE_WIFI ||
                type == ConnectivityManager.TYPE_WIMAX;
    }
}
