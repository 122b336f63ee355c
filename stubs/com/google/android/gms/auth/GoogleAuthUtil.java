// Stand-in for Google Play services auth (com.google.android.gms.auth, not served by any
// registry). The real library asks Play services for an OAuth2 token of a Google account. Here the
// token comes from the device's AccountManager for the "com.google" account, so a test or a local
// setup that stores an auth token for the account and scope gets it; otherwise the request is
// refused (there is no grant screen here, so a missing grant is not offered as recoverable).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

/**
 * Fetches and invalidates OAuth2 tokens of Google accounts.
 */
public final class GoogleAuthUtil {

    /** Account type of Google accounts. */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * Returns a token of the account for the scope. Blocks; not for the main thread.
     *
     * @param context the context
     * @param accountName the Google account's name
     * @param scope the OAuth2 scope, e.g. "oauth2:https://..."
     * @return the token
     * @throws IOException when the account service cannot be reached
     * @throws UserRecoverableAuthException not thrown here: no grant screen stands in
     * @throws GoogleAuthException when the account is not on the device or holds no token of the
     *             scope
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        Account account = null;
        for (Account candidate : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (candidate.name.equals(accountName)) {
                account = candidate;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }
        String token;
        try {
            token = accountManager.blockingGetAuthToken(account, scope, false);
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Canceled");
        } catch (AuthenticatorException e) {
            throw new IOException(e);
        }
        if (token == null) {
            throw new GoogleAuthException("NeedPermission");
        }
        return token;
    }

    /**
     * Drops a token from the cache so that the next request fetches a new one.
     *
     * @param context the context
     * @param token the token
     */
    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
