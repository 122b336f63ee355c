package com.sonyericsson.album.online.plugins.flickr.auth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * FlickrAuthenticatorService This is a bound service which allows auth activity to
 * interface with SDK account manager.
 */
public final class FlickrAuthenticatorService extends Service {
    /**
     * One authenticator is shared by every bind for the life of the process.
     */
    private static FlickrAuthenticator sAccountAuthenticator = null;


    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        // Only binds for the account authenticator action return a binder. Any other action gets
        // null.
        if ("android.accounts.AccountAuthenticator".equals(intent.getAction())) {
            binder = getAuthenticator(this).getIBinder();
        }
        return binder;
    }

    /**
     * Helper method to get the AccountAuthenticator instance
     *
     * @param context Context instance
     * @return Account Authenticator
     */
    private static FlickrAuthenticator getAuthenticator(Context context) {
        // The authenticator is created lazily. The context from the first call is the one it
        // keeps.
        if (sAccountAuthenticator == null) {
            sAccountAuthenticator = new FlickrAuthenticator(context);
        }
        return sAccountAuthenticator;
    }
}
