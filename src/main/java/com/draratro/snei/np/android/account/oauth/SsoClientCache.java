package com.draratro.snei.np.android.account.oauth;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * Cache of the single sign-on client: the sign-in pages' cookies and web storage.
 */
public final class SsoClientCache {

    private SsoClientCache() {
    }

    /**
     * Clears the sign-in pages' cookies and web storage.
     *
     * @param context a context
     * @return true when the cache was cleared
     */
    public static boolean clear(Context context) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            WebStorage.getInstance().deleteAllData();
            return true;
        } catch (RuntimeException e) {
            // No web view provider is available, so there is nothing that could be cleared.
            return false;
        }
    }
}
