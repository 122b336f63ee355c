/*
 * The Android account framework binds here to reach the Flickr authenticator. onBind hands out the
 * authenticator's binder only for the AccountAuthenticator action and returns null for any other
 * intent.
 */
package com.sonyericsson.album.online.socialcloud.flickr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the Flickr account authenticator.
 */
public final class FlickrAuthenticatorService extends Service {

    /**
     * Created on the first matching bind and reused for every later bind.
     */
    private static FlickrAuthenticator sAccountAuthenticator;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if ("android.accounts.AccountAuthenticator".equals(intent.getAction())) {
            ret = getAuthenticator(this).getIBinder();
        }
        return ret;
    }

    private static FlickrAuthenticator getAuthenticator(Context context) {
        if (sAccountAuthenticator == null) {
            sAccountAuthenticator = new FlickrAuthenticator(context);
        }
        return sAccountAuthenticator;
    }
}
