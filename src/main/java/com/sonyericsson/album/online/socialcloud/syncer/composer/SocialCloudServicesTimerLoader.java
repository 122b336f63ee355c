/*
 * Preference-backed timer for the services sync, with an eight-day threshold stored under the
 * prefs_social_cloud_service_timer string resource.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.common.PrefsManagedTimerLoader;

public class SocialCloudServicesTimerLoader extends PrefsManagedTimerLoader {
    /**
     * 1000 × 60 × 60 × 24 × 8 = 691,200,000 ms, which is eight days.
     */
    private static final long THRESHOLD = 1000L * 60L * 60L * 24L * 8L;

    public SocialCloudServicesTimerLoader(Context context) {
        super(context, THRESHOLD, R.string.prefs_social_cloud_service_timer);
    }
}
