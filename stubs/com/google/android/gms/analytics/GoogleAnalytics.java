// Stand-in for Google Play services Analytics (com.google.android.gms.analytics, not served by any
// registry). It keeps only the app-level opt-out flag; nothing is ever sent.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The app's analytics instance.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private boolean mAppOptOut;

    private GoogleAnalytics() {
    }

    /**
     * @param context A context
     * @return The single instance
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * @param optOut true to stop analytics for the whole app
     */
    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    /**
     * @return true if analytics is stopped for the whole app
     */
    public boolean getAppOptOut() {
        return mAppOptOut;
    }
}
