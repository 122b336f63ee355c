package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.Context;

import com.sonyericsson.album.R;

/**
 * Utility class responsible for evaluating a proper authentication method.
 */
public class AuthMethodFactory {

    private static final String TOKEN = "token";
    private static final String OAUTH2 = "oauth2";

    private AuthMethodFactory() {
    }

    /**
     * Returns a determined authentication method for specified ServiceId.
     *
     * @param serviceId Id of the service.
     * @param context Context.
     * @return Authentication method.
     */
    public static String getAuthMethod(String serviceId, Context context) {
        // Only the id equal to the picasa string resource gets oauth2; every other id gets token.
        // serviceId must be non-null.
        if (serviceId.equals(context.getResources().getString(R.string.picasa))) {
            return OAUTH2;
        }
        return TOKEN;
    }
}
