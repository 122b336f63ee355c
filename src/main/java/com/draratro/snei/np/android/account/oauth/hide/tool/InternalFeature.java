/*
 * Offers a single static entry point that clears the SSO client cache by passing the given Context
 * to SsoClientCache.clear and returning its boolean result unchanged.
 */
package com.draratro.snei.np.android.account.oauth.hide.tool;

import android.content.Context;

import com.draratro.snei.np.android.account.oauth.SsoClientCache;

/**
 * Has no fields, so calls share no state and need no order.
 */
public class InternalFeature {

    /**
     * SSO Clientのキャッシュをクリアします。
     * 
     * @param context アプリケーションまたはアクティビティ等のContext
     * @return キャッシュのクリアに成功した場合はtrue、クリアに失敗した場合はfalse
     */
    public static boolean clearSsoClientCache(final Context context) {
        return SsoClientCache.clear(context);
    }
}
