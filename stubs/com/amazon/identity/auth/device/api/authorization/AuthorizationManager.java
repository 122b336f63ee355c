// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): no Amazon account can
// sign in on this machine, so token requests answer "signed out" and sign-out succeeds.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.thread.ThreadUtils;

/**
 * Token requests and sign-out, answered on a worker thread as the sign-in service would.
 */
public final class AuthorizationManager {

    private AuthorizationManager() {
    }

    /**
     * Answers with a result without token: nobody is signed in.
     *
     * @param context a context
     * @param scopes the scopes asked for
     * @param listener receives the answer
     */
    public static void getToken(Context context, Scope[] scopes,
            final Listener<AuthorizeResult, AuthError> listener) {
        ThreadUtils.THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(new AuthorizeResult(null));
            }
        });
    }

    /**
     * Signs out; with nobody signed in this always succeeds.
     *
     * @param context a context
     * @param listener receives the answer
     */
    public static void signOut(Context context, final Listener<Void, AuthError> listener) {
        ThreadUtils.THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(null);
            }
        });
    }
}
