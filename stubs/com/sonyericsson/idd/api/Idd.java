// Stand-in for the phone's usage-data collector API (com.sonyericsson.idd.api, a system library
// that no registry serves). The phone queues each event for upload; here there is no collector,
// so an event is only written to the log and dropped.
package com.sonyericsson.idd.api;

import android.util.Log;

import org.json.JSONObject;

/**
 * Entry point of the usage-data collector.
 */
public final class Idd {

    private static final String TAG = "Idd";

    private Idd() {
    }

    /**
     * Hands one application event to the collector.
     *
     * @param packageName the sending package.
     * @param versionName its version name.
     * @param versionCode its version code.
     * @param data the event.
     */
    public static void addAppDataJSON(String packageName, String versionName, int versionCode,
            JSONObject data) {
        Log.d(TAG, packageName + " " + versionName + " (" + versionCode + "): " + data);
    }
}
