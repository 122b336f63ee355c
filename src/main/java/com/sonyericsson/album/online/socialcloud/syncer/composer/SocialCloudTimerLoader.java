/*
 * Preference-backed timer with a four-hour threshold, stored under a key the caller supplies.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.Context;

import com.sonyericsson.album.online.common.PrefsManagedTimerLoader;

public class SocialCloudTimerLoader extends PrefsManagedTimerLoader {

    /**
     * 1000 × 60 × 60 × 4 = 14,400,000 ms, which is four hours.
     */
    private static final long THRESHOLD = 1000L * 60L * 60L * 4L;

    public SocialCloudTimerLoader(Context context, String key) {
        super(context, THRESHOLD, key);
    }

}
