package com.sonyericsson.album.online.playmemories.common;

import android.content.Context;
import android.text.TextUtils;

/**
 * API information that used in PlayMemories Online server communication.
 */
public final class PlayMemoriesServer {

    /**
     * System property that, when set, names the base url ("http://host:port") used instead of the
     * production host, e.g. that of a replacement of the server on this machine.
     */
    public static final String SERVER_PROPERTY = "album.playmemories.server";

    private static String sApiUrl;

    private static String sBaseUrl;

    private static final String sApiVersion = "/api/3.0";

    private PlayMemoriesServer() {
        // Util class only
    }

    /**
     * Changing the base url is not supported; always throws.
     *
     * @param newUrl The base url to use.
     */
    public static void setBaseUrl(String newUrl) {
        throw new IllegalStateException("Not allowed to change server url in production builds");
    }

    /**
     * Gets the api url used for communicating with PlayMemories Online server.
     *
     * @param context The application context.
     * @return The url.
     */
    public static String getApiUrl(Context context) {
        // The urls are built lazily on first use, and the context is never read.
        if (sApiUrl == null) {
            initUrls(context);
        }
        return sApiUrl;
    }

    /**
     * Check if given url is a PMO api url.
     *
     * @param context The context will be used internally.
     * @param url The url to check.
     * @return True if good, false otherwise.
     */
    public static boolean isApiUrl(Context context, String url) {
        if (sApiUrl == null) {
            initUrls(context);
        }

        // This is a prefix match against the full api url; null and empty urls never match.
        return !TextUtils.isEmpty(url) && url.startsWith(sApiUrl);
    }

    /**
     * Gets the base url used for communicating with PlayMemories Online server.
     *
     * @param context The application context.
     * @return The url.
     */
    public static String getBaseUrl(Context context) {
        if (sBaseUrl == null) {
            initUrls(context);
        }

        return sBaseUrl;
    }

    /**
     * Initializes the urls.
     *
     * @param context The context will be used internally.
     */
    public static void initUrls(Context context) {
        // The production host unless the server property names another; the context is not read.
        sBaseUrl = System.getProperty(SERVER_PROPERTY, PlayMemoriesServerUrl.PRODUCTION_URL);
        sApiUrl = sBaseUrl + sApiVersion;
    }
}
