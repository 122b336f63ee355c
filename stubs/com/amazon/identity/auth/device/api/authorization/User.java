// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): the signed-in user's
// profile; nobody can sign in here, so fetching it fails.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.thread.ThreadUtils;

/**
 * The signed-in user's profile.
 */
public final class User {

    private User() {
    }

    /**
     * Fetches the profile; answers with an error because nobody is signed in.
     *
     * @param context a context
     * @param listener receives the answer
     */
    public static void fetch(Context context, final Listener<User, AuthError> listener) {
        ThreadUtils.THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                listener.onError(new AuthError("No user is signed in",
                        AuthError.ERROR_TYPE.ERROR_INVALID_TOKEN));
            }
        });
    }
}
