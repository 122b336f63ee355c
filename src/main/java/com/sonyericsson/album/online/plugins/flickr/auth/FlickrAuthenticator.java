/*
 * Connects Flickr to the Android AccountManager and allows at most one account of the requested
 * type. addAccount checks for existing accounts of that type: if one exists, it returns an error
 * code and message; otherwise it returns an intent that starts FlickrAuthActivity with the
 * caller's response attached. Each other authenticator operation throws
 * UnsupportedOperationException, so only account creation is served.
 */
package com.sonyericsson.album.online.plugins.flickr.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;

/**
 * The annoyingly boilerplate authenticator for the Android AccountManager
 */
public class FlickrAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used for the AccountManager lookup, for building the sign-in intent and for reading the
     * account type shown in the error text.
     */
    private final Context mContext;

    /**
     * Constructor for FlickrAuthenticator.
     *
     * @param context application Context
     */
    public FlickrAuthenticator(Context context) {
        // AbstractAccountAuthenticator needs the context passed to its constructor.
        super(context);
        mContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
        throws NetworkErrorException {
        final Bundle reply = new Bundle();
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        // A null or empty array means no account exists yet, so sign-in may proceed; one or more
        // existing accounts blocks adding another.
        if (accounts != null && accounts.length != 0) {
            // The caller gets an error code and message instead of an intent, so no sign-in screen
            // is started.
            reply.putInt(AccountManager.KEY_ERROR_CODE, 8);
            String message = "Only one "
                    + FlickrUtils.getAccountType(mContext) + " account is currently supported";
            reply.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        } else {
            Intent intent = new Intent(mContext, FlickrAuthActivity.class);
            // By AccountManager convention, this extra lets the started activity send its result
            // back to the original caller.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            reply.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return reply;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
            Account account, Bundle options) {
        throw new UnsupportedOperationException("This method is not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException("This method is not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options)
        throws NetworkErrorException {
        // Callers that ask for an auth token get an exception rather than a token or an error
        // Bundle.
        throw new UnsupportedOperationException("This method is not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException("This method is not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
            Account account, String[] features)
        throws NetworkErrorException {
        throw new UnsupportedOperationException("This method is not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException("This method is not supported");
    }
}
