/*
 * Provides Flickr tokens to the shared BaseTokenHandler logic. getToken falls back to the token
 * FlickrUtils holds when none is cached and caches it. It then returns a composite string that
 * appends the consumer key, secret and user id. invalidateAccountManagerToken works on the raw
 * token. launchLogin runs AccountManager's add-account flow from a background thread and starts
 * whatever login intent comes back.
 */
package com.sonyericsson.album.online.socialcloud.flickr;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.common.BaseTokenHandler;
import com.sonyericsson.album.online.socialcloud.flickr.credential.KeyStoreCredentialManager;
import com.sonyericsson.album.online.socialcloud.flickr.utils.FlickrUtils;
import com.sonyericsson.album.util.ThreadUtil;

/**
 * Flickr token handler
 */
public class FlickrTokenHandler extends BaseTokenHandler {

    private static final String COLON = ":";

    /**
     * Constructor
     * @param context The application context
     */
    public FlickrTokenHandler(Context context) {
        super(context, R.string.flickr, FlickrUtils.getAccountType(context));
    }

    @Override
    public String getToken() {
        String token = super.getToken();
        if (token == null) {
            // null means we haven't set this token
            token = FlickrUtils.getToken(mContext);
            // store it for later calls
            if (token != null) {
                setToken(token);
            }
        }
        if (token != null) {
            // The composite is the token followed directly by the key, then the colon-separated
            // secret and user id: token t, key k, secret s and id u give tk:s:u.
            StringBuilder builder = new StringBuilder(token);
            KeyStoreCredentialManager credManager = new KeyStoreCredentialManager(mContext);
            builder.append(credManager.getApiKey())
                    .append(COLON)
                    .append(credManager.getApiSecret())
                    .append(COLON)
                    .append(FlickrUtils.getMyUserId(mContext))
                    ;
            token = builder.toString();
        }
        return token;
    }

    @Override
    public void invalidateAccountManagerToken() {
        // Nothing is invalidated when no account of this type exists.
        if (accountExists()) {
            // Passes the raw token, not the composite string from getToken.
            String token = super.getToken();
            if (token == null) {
                token = FlickrUtils.getToken(mContext);
            }
            AccountManager.get(mContext).invalidateAuthToken(mType, token);
        }
    }

    @Override
    public void launchLogin() {
        // getResult blocks until the add-account flow replies, so this must run off the main
        // thread.
        ThreadUtil.throwsIfRunningOnMainThread();
        // With no activity passed, AccountManager returns the login intent in the result bundle
        // instead of starting it.
        AccountManagerFuture<Bundle> accFuture = AccountManager.get(mContext)
                .addAccount(mType, "com.sonyericsson.album.online.plugins.flickr",
                        null, // required features
                        null, // login options
                        null, // activity
                        null, // AccountManagerCallback
                        null  // Handler
                        );
        Bundle result = null;
        try {
            // Any failure leaves result null, and then no activity is started.
            result = accFuture.getResult();
        } catch (Exception e) {
            // ignore
        }

        Intent intent = null;
        if (result != null) {
            intent = result.getParcelable(AccountManager.KEY_INTENT);
        }
        if (intent != null) {
            // NEW_TASK lets the intent start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        }
    }

    @Override
    public boolean isAccountsChangedListener() {
        return true;
    }
}
