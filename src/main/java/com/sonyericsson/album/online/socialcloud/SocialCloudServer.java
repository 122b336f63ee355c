package com.sonyericsson.album.online.socialcloud;

import android.content.Context;

import com.sonyericsson.album.debug.DebugOptionsStore;

/**
 * The social cloud server the album syncs with. Its base URL is a setting (the debug settings'
 * server choice), so it can point at another server.
 */
public final class SocialCloudServer {

    private SocialCloudServer() {
    }

    /**
     * @param context the context
     * @return the base URL of the server
     */
    public static String getBaseUrl(Context context) {
        return DebugOptionsStore.SocialCloud.getServerBaseUrl(context);
    }
}
