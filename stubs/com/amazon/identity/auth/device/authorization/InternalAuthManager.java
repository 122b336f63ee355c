// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): keeps the sign-in
// region in the app's preferences.
package com.amazon.identity.auth.device.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.Region;

/**
 * Keeps the sign-in region.
 */
public final class InternalAuthManager {

    private static final String PREFS = "amazon_login";
    private static final String KEY_REGION = "region";
    private static InternalAuthManager sInstance;

    private InternalAuthManager() {
    }

    /**
     * @param context a context
     * @return the single manager
     */
    public static synchronized InternalAuthManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InternalAuthManager();
        }
        return sInstance;
    }

    /**
     * @param context a context
     * @param region the region to keep
     */
    public void setRegion(Context context, Region region) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_REGION, region.name()).apply();
    }

    /**
     * @param context a context
     * @return the kept region, AUTO when none was kept
     */
    public Region getRegion(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_REGION, Region.AUTO.name());
        return Region.valueOf(name);
    }
}
