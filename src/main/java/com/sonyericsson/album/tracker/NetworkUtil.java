package com.sonyericsson.album.tracker;

import android.content.Context;

import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;

/**
 * Util for getting network access to GTM and IDD.
 */
public final class NetworkUtil {
    /**
     * The application context is kept so the check does not depend on an activity's lifetime.
     */
    private static Context sContext;
    private static int sSessionCounter;

    private NetworkUtil() {
    }

    /**
     * @return <code>true</code> if network access is allowed, <code>false</code> otherwise.
     */
    public static boolean isNetworkAllowed() {
        // False before the first init and after the last destroy.
        return sContext != null && AppPermissionSettings.isAuthorized(sContext, Permission.WIFI_MOBILE_DATA);
    }

    /**
     * Inits with a valid context that will be used to check the
     * network permission {@link AppPermissionSettings#isAuthorized}
     *
     * @param context a valid context.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        // Each init must be paired with one destroy; the context is cleared only when the count
        // drops to zero or below.
        sSessionCounter++;
    }

    /**
     * Ends a session. Clears the context when no session remains.
     */
    public static void destroy() {
        sSessionCounter--;
        // Extra destroy calls make the count negative. Example: at -1, init sets it to 0, and the
        // next destroy clears the context again.
        if (sSessionCounter <= 0) {
            sContext = null;
        }
    }
}
