package com.sonyericsson.album.online.plugins.flickr.utils;

import org.apache.http.HttpResponse;

/**
 * Network helpers of the Flickr plugin.
 */
public final class NetworkUtils {

    /** Status given for a request that got no reply at all. */
    private static final int NO_RESPONSE = -1;

    private NetworkUtils() {
    }

    /**
     * Returns the status code of a reply.
     *
     * @param response the reply, null when the request failed
     * @return the HTTP status code, or -1 for no reply
     */
    public static int getHttpResponse(HttpResponse response) {
        if (response == null || response.getStatusLine() == null) {
            return NO_RESPONSE;
        }
        return response.getStatusLine().getStatusCode();
    }
}
