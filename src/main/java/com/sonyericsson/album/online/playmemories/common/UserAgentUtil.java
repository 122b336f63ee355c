package com.sonyericsson.album.online.playmemories.common;

import android.content.Context;
import android.os.Build;

import com.sonyericsson.album.AlbumVersion;

/**
 * Util for User-Agent header artifact.
 */
public final class UserAgentUtil {

    private static final String USER_AGENT_PREFIX = "SonyMobileAlbum/";

    /**
     * Empty means not built yet. The first call fills it, and later calls return the cached
     * string.
     */
    private static String sUserAgent = "";

    private UserAgentUtil() {
        // Util class only
    }

    /**
     * Gets the user agent.
     *
     * @param context The context will be used internally.
     * @return The user agent string.
     */
    public static String getUserAgent(Context context) {
        if (sUserAgent.isEmpty()) {
            String version = AlbumVersion.getInstance(context).getVersionName();

            // Produces "SonyMobileAlbum/<version>(<release>:<model>/<display>)", with no space
            // before the parenthesis.
            sUserAgent = new StringBuilder().append(USER_AGENT_PREFIX).append(version).append("(")
                    .append(Build.VERSION.RELEASE).append(":").append(Build.MODEL).append("/")
                    .append(Build.DISPLAY).append(")")
                    .toString();
        }

        return sUserAgent;
    }
}
