package com.sonyericsson.album.amazon.debug.server;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.thread.ThreadUtils;

/**
 * This class is used to add debug logic to the methods in
 * {@link com.amazon.identity.auth.device.api.authorization.AuthorizationManager}.
 */
public class DebugAuthorizationManager {

    /**
     * This method does the same thing as the method getToken in
     * {@link com.amazon.identity.auth.device.api.authorization.AuthorizationManager}, but has some
     * debugging tools added.
     *
     * @param context
     *            An application context
     * @param listener
     *            An instance of a {@link Listener} implementation that will receive call backs based on the success
     *            of the authorization request.
     */
    public static void getToken(final Context context, final Listener<AuthorizeResult, AuthError> listener) {
        // Runs on the SDK thread pool, so the listener is called off the caller's thread and after
        // this method returns. UI work in the listener must be posted to the main thread.
        ThreadUtils.THREAD_POOL.execute(new Runnable() {

            @Override
            public void run() {
                AmazonDebugServerError debugError = new AmazonDebugServerError(context);

                // The exact text "(return null)" selects success with a null result; any other
                // value is turned into an AuthError.
                if (debugError.getError("AuthorizationManager#getToken").equals("(return null)")) {
                    // The listener must accept a null AuthorizeResult.
                    listener.onSuccess(null);
                } else {
                    AuthError authError = debugError.getAuthError(debugError
                            .getError("AuthorizationManager#getToken"));
                    listener.onError(authError);
                }
            }
        });
    }

    /**
     * This method does the same thing as the sign out method in
     * {@link com.amazon.identity.auth.device.api.MAPAccountManager}, but has some debugging tools
     * added.
     *
     * @param context
     *            An application context
     * @param listener
     *            An instance of a {@link Listener} implementation that will receive callbacks based on the
     *            success of the authorization request. If signOut is successful, {@link Listener#onSuccess(Object)}
     *            will
     *            be called with a Void parameter. Else, the
     *            {@link Listener#onError(com.amazon.identity.auth.device.AuthError)}
     *            will be called with an AuthError object representing the error message.
     */
    public static void signOut(final Context context, final Listener<Void, AuthError> listener) {
        // Same threading as getToken.
        ThreadUtils.THREAD_POOL.execute(new Runnable() {

            @Override
            public void run() {
                AmazonDebugServerError debugError = new AmazonDebugServerError(context);
                // Never reports success: every call ends in onError with the configured error.
                AuthError authError = debugError.getAuthError(debugError
                        .getError("AuthorizationManager#signout"));
                listener.onError(authError);
            }
        });
    }

}
