/*
 * Builds a SocialCloudTimerLoader, with its four-hour threshold, under a preference key made by
 * prefixing the caller's key.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.Context;

import com.sonyericsson.album.online.common.PrefsManagedTimerLoader;
import com.sonyericsson.album.util.Preconditions;

public final class PrefsManagedTimerLoaderFactory {

    private static final String KEY_PREFIX = "time_stamp_";

    private PrefsManagedTimerLoaderFactory() {
    }

    public static PrefsManagedTimerLoader create(Context context, String key) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotEmpty(key);
        // The prefix keeps these keys in their own namespace: key "albums" becomes
        // "time_stamp_albums".
        key = KEY_PREFIX + key;
        return new SocialCloudTimerLoader(context, key);
    }
}
