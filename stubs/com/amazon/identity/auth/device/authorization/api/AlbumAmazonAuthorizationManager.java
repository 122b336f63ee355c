// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): no Amazon account can
// sign in on this machine, so a sign-in is refused.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.thread.ThreadUtils;

/**
 * Starts a sign-in for the app.
 */
public class AlbumAmazonAuthorizationManager {

    private final Context mContext;

    /**
     * @param context a context; its application context is kept
     * @param options sign-in options
     */
    public AlbumAmazonAuthorizationManager(Context context, Bundle options) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** @return the application context */
    public Context getContext() {
        return mContext;
    }

    /**
     * Starts a sign-in; it is refused, as no sign-in service is reachable here.
     *
     * @param requestScopes the scopes asked for
     * @param options sign-in options
     * @param listener receives the answer
     */
    public void authorize(String[] requestScopes, Bundle options,
            final AlbumAmazonAuthorizationListener listener) {
        ThreadUtils.THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                listener.onError(new AuthError("The sign-in service is not reachable",
                        AuthError.ERROR_TYPE.ERROR_IO));
            }
        });
    }
}
