package com.sonyericsson.album.online;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;

/**
 * HttpClientFactory.
 */
public class HttpClientFactory {
    private static final String USER_AGENT = "Example Album";
    private static HttpClient sClient;

    /**
     * Get synchronized http client.
     * @param context Activity context.
     * @return HttpClient
     */
    public static synchronized HttpClient getHttpClient(Context context) {
        // Created once and shared. Only the context from the first call is used; later contexts
        // are ignored.
        if (sClient == null) {
            sClient = createHttpClient(context);
        }
        return sClient;
    }

    /**
     * Get http client.
     * @return HttpClient
     */
    public static HttpClient getHttpClient() {
        // If this is the first call, the shared client is created with a null context.
        return getHttpClient(null);
    }

    /**
     * Instantiates a new HttpClientFactory.
     */
    private HttpClientFactory() {
    }

    /**
     * Create http client.
     * @param context Activity context.
     * @return AndroidHttpClient
     */
    private static HttpClient createHttpClient(Context context) {
        AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT, context);
        // Redirects are followed automatically for every request made through the shared client.
        HttpClientParams.setRedirecting(client.getParams(), true);
        return client;
    }
}
