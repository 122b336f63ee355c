package com.sonyericsson.album.online.accounts;

import android.content.Context;

import com.sonyericsson.album.R;

/**
 * Verifies account status for the Facebook service.
 */
public class FacebookAccountHandler extends BaseAccountHandler {

    /**
     * Initializes a new account handler for facebook.
     * @param context The context
     */
    public FacebookAccountHandler(Context context) {
        // The text of R.string.facebook, not its id, becomes the service name for sync settings
        // and the token handler.
        super(context, R.string.facebook, FacebookUtil.getAccountType());
    }
}
