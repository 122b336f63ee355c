package com.sonyericsson.album.online.common;

import android.content.Context;
import android.os.Build;

import com.sonyericsson.album.AlbumVersion;
import com.sonyericsson.album.Version;

/**
 * Helper class that can create a valid user-agent.
 */
public final class UserAgentUtil {

    private static final String USER_AGENT_PREFIX = "SonyMobileAlbum/";
    private static String sUserAgent = "";

    private UserAgentUtil() {
    }

    /**
     * Creates a proper user-agent of the form
     * SonyMobileAlbum/&lt;version&gt;(&lt;release&gt;:&lt;model&gt;/&lt;display&gt;)
     * @param context The Context
     * @return valid user-agent.
     */
    public static String getUserAgent(Context context) {
        // Built on the first call and cached in a static field. Later calls return the cached
        // value and do not use the context.
        if (sUserAgent.isEmpty()) {
            Version version = AlbumVersion.getInstance(context);
            StringBuilder strBuilder = new StringBuilder();
            // Shape is prefix plus version name, then "(release:model/display)" with no space
            // before the parenthesis.
            strBuilder.append(USER_AGENT_PREFIX).append(version.getVersionName())
                    .append("(").append(Build.VERSION.RELEASE).append(":").append(Build.MODEL)
                    .append("/").append(Build.DISPLAY).append(")");
            sUserAgent = strBuilder.toString();
        }
        return sUserAgent;
    }
}
