/*
 * Connects Flickr to the Android account framework and supports one operation, adding an account.
 * addAccount refuses when an account of the requested type already exists and replies with an
 * error code and message. Otherwise it replies with an intent for FlickrAuthActivity carrying the
 * framework's response object, so the login activity can report back. Every other authenticator
 * call throws UnsupportedOperationException.
 */
package com.sonyericsson.album.online.socialcloud.flickr;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.album.online.socialcloud.flickr.utils.FlickrUtils;

/**
 * Account authenticator for Flickr accounts.
 */
public class FlickrAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to query AccountManager for existing accounts and to build the login intent.
     */
    private final Context mContext;

    /**
     * An own implementation of the AbstractAccountAuthenticator
     * @param context The application context
     */
    public FlickrAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        Bundle reply = new Bundle();
        // Existing accounts are counted for the accountType argument, while the error text uses
        // the type from FlickrUtils.
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(accountType);
        if (accounts != null && accounts.length != 0) {
            //We only support one flickr account
            reply.putInt(AccountManager.KEY_ERROR_CODE, 8);
            reply.putString(AccountManager.KEY_ERROR_MESSAGE,
                    "Only one " + FlickrUtils.getAccountType(mContext) + " account is currently supported");
        } else {
            Intent intent = new Intent(mContext, FlickrAuthActivity.class);
            // The response is attached so the launched activity can deliver its result to whoever
            // called addAccount.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            reply.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return reply;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        // This and every other remaining operation throw, so callers get an exception instead of a
        // result bundle.
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        throw new UnsupportedOperationException("This method is not supported");
    }
}
