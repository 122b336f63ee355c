/*
 * Sets up BaseAccountHandler for Flickr, using the Flickr display-name string and the account type
 * that FlickrUtils works out from the context.
 */
package com.sonyericsson.album.online.accounts;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.socialcloud.flickr.utils.FlickrUtils;

/**
 * Flickr account handler
 */
public class FlickrAccountHandler extends BaseAccountHandler {

    /**
     * Constructor
     * @param context The application context
     */
    public FlickrAccountHandler(Context context) {
        super(context, R.string.flickr, FlickrUtils.getAccountType(context));
    }
}
