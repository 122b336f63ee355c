/*
 * Background service that retries a failed Flickr share by handing each received intent to the
 * inherited retry logic, together with the plugin AUTHORITY.
 */
package com.sonyericsson.album.online.plugins.flickr.share;

import android.content.Intent;

import com.sonyericsson.album.online.plugins.flickr.utils.FlickrConstants;
import com.velnenor.socialengine.plugins.common.RetryShareService;

public class RetryImageShareService extends RetryShareService{
    public RetryImageShareService() {
        super(RetryImageShareService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        retryShare(intent, FlickrConstants.AUTHORITY);
    }
}
