// Stand-in for android.net.http.AndroidHttpClient, a platform class that Android removed from its
// SDK (it lived on in the org.apache.http.legacy library, which no registry serves). Like the
// original it is an Apache HttpClient that sends a fixed User-Agent; here it is built on the served
// httpclient 4 DefaultHttpClient.
package android.net.http;

import android.content.Context;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * An HTTP client with a User-Agent of the caller's choice, closed with {@link #close()}.
 */
public final class AndroidHttpClient extends org.apache.http.impl.client.DefaultHttpClient {

    private AndroidHttpClient(final String userAgent) {
        super();
        HttpProtocolParams.setUserAgent(getParams(), userAgent);
        addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                if (!request.containsHeader("User-Agent")) {
                    request.addHeader("User-Agent", userAgent);
                }
            }
        });
    }

    /**
     * @param userAgent the User-Agent sent with each request
     * @param context the context, unused here (the platform used it for its SSL session cache)
     * @return a new client
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * @param userAgent the User-Agent sent with each request
     * @return a new client
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * Releases the client's connections.
     */
    public void close() {
        getConnectionManager().shutdown();
    }
}
