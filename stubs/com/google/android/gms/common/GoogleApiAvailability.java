// Stand-in for Google Play services (not served by any registry): tells whether Play services can be
// used; they are missing on this machine and cannot be installed.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Tells whether Play services can be used.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** @return the single instance */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * @param context a context
     * @return SERVICE_MISSING: no Play services are installed
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    /**
     * @param context a context
     * @param result the failure
     * @return null: no app can resolve the failure here
     */
    public PendingIntent getErrorResolutionPendingIntent(Context context, ConnectionResult result) {
        return null;
    }

    /**
     * @param context a context
     * @param errorCode the failure code
     * @param requestCode the request code
     * @return null: no app can resolve the failure here
     */
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return null;
    }
}
