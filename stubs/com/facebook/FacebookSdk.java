// Stand-in for the Facebook SDK sign-in (com.facebook, not served by any registry). There is no
// Facebook app or web dialog here: a login succeeds only with the session token already set through
// AccessToken.setCurrentAccessToken (as the SDK keeps it after an earlier login), else it reports an
// error, as an unavailable sign-in service would.
package com.facebook;

import android.content.Context;

/**
 * Initialisation of the SDK.
 */
public final class FacebookSdk {

    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    /**
     * Initialises the SDK; later calls are ignored.
     *
     * @param context any context of the application
     */
    public static synchronized void sdkInitialize(Context context) {
        if (sApplicationContext == null) {
            sApplicationContext = context.getApplicationContext();
        }
    }

    /**
     * @return true once {@link #sdkInitialize(Context)} ran
     */
    public static synchronized boolean isInitialized() {
        return sApplicationContext != null;
    }
}
