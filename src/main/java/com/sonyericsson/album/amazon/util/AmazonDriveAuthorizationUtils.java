package com.sonyericsson.album.amazon.util;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.sonyericsson.album.amazon.AmazonDriveConstants;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The utility class that provides static functions.
 */
public class AmazonDriveAuthorizationUtils {

    private static final long GET_TOKEN_TIMEOUT_SEC = 20;

    /**
     * Verifies that there is valid access-token.
     *
     * @param context context
     * @return valid {@link AuthorizeResult} or null if result is not valid.
     * @throws AuthError if exception has happened when calling {@link AuthorizationManager#getToken}.
     */
    public static AuthorizeResult verifyAccessToken(Context context) throws AuthError {
        // Blocks the caller for up to GET_TOKEN_TIMEOUT_SEC while getToken answers asynchronously.
        // The one-element arrays let the anonymous listener hand back its result.
        final CountDownLatch latch = new CountDownLatch(1);
        final AuthorizeResult[] result = new AuthorizeResult[1];
        final AuthError[] exception = new AuthError[1];
        Listener<AuthorizeResult, AuthError> listener = new Listener<AuthorizeResult, AuthError>() {
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {
                result[0] = authorizeResult;
                latch.countDown();
            }

            @Override
            public void onError(AuthError authError) {
                exception[0] = authError;
                latch.countDown();
            }
        };
        AuthorizationManager.getToken(context, AmazonDriveConstants.getAuthScopes(), listener);
        try {
            // After a timeout or interrupt, execution continues with whatever was recorded. If
            // neither a result nor an error arrived, the method returns null.
            latch.await(GET_TOKEN_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Keep the interrupt status for the caller.
            Thread.currentThread().interrupt();
        }
        if (exception[0] != null) {
            throw exception[0];
        }
        // A successful result without an access token is treated as invalid.
        return result[0] != null && result[0].getAccessToken() != null ? result[0] : null;
    }
}
