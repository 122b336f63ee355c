package com.sonyericsson.album.online.accounts;

import android.content.Context;

import com.sonyericsson.album.R;

/**
 * An account holder for picasa
 */
public class PicasaAccountHandler extends BaseAccountHandler {
    // Picasa uses the Google account type
    private static final String ACCOUNT_TYPE = "com.google";

    /**
     * Constructor
     * @param context The application context
     */
    public PicasaAccountHandler(Context context) {
        // Shares the Google account type; only the display name from R.string.picasa is specific
        // to this handler.
        super(context, R.string.picasa, ACCOUNT_TYPE);
    }
}
