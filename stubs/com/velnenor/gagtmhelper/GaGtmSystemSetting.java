// Stand-in for the phone maker's Google Analytics/Tag Manager helper library
// (com.velnenor.gagtmhelper, not served by any registry). The phone keeps a system setting that
// allows sending usage data; this device has none, so analytics is opted out.
package com.velnenor.gagtmhelper;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Applies the system analytics setting to the app.
 */
public final class GaGtmSystemSetting {

    private GaGtmSystemSetting() {
    }

    /**
     * Reads the system analytics setting and applies it. Without the setting, analytics stays
     * opted out.
     * @param context A context
     */
    public static void readAndSetSomcGa(Context context) {
        GoogleAnalytics.getInstance(context).setAppOptOut(true);
    }
}
