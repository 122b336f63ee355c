/*
 * Performs one HTTP request against the server and packages the status, the buffered body and any
 * new ETag into a Response. getResponse looks up a stored ETag for the URL and method, asks the
 * overridable getRequest to build the request, and sends it through performRequest, which repeats
 * it on status 500. It then reads the whole body into memory and reacts to 200 by computing a new
 * ETag, or to 401 by deauthorizing or reauthorizing. Subclasses change only how the request is
 * built. Authentication is on by default and ETag reporting is off.
 */
package com.sonyericsson.album.online.playmemories.servercommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpOAuth2Request;
import com.sonyericsson.album.online.http.HttpRequest;
import com.sonyericsson.album.online.http.HttpResponse;
import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.playmemories.ResponseParser;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.EtagHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class HttpResponseCreator implements ResponseCreator {
    private static final String JSON_CHARACTER_ENCODING = "UTF-8";
    private static final String ETAG_KEY = "etag";
    /**
     * Counts retries after the first attempt, so a request is sent at most three times: count 0, 1
     * and 2.
     */
    private static final int NO_OF_RETRIES = 2;

    private final Context mContext;
    private final HttpStack mHttpStack;
    private boolean mUseAuthentication;
    /**
     * Defaults to false, and then getNewEtag always yields null.
     */
    private boolean mUseEtags;

    /**
     * Exposed so subclasses build their requests with the same method that getResponse records and
     * uses for the ETag lookup.
     */
    protected final HttpMethod mHttpMethod;

    /**
     * @param context The context to use
     * @param httpStack The stack to use for performing HTTP requests
     * @param httpMethod The HTTP method to use
     */
    public HttpResponseCreator(Context context, HttpStack httpStack, HttpMethod httpMethod) {
        mContext = context;
        mHttpStack = httpStack;
        mHttpMethod = httpMethod;
        mUseAuthentication = true;
    }

    /**
     * @param useEtags Whether we should use e-tags or not
     */
    public void setUseEtags(boolean useEtags) {
        mUseEtags = useEtags;
    }

    @Override
    public void useAuthentication(boolean useAuthentication) {
        mUseAuthentication = useAuthentication;
    }

    @Override
    public Response getResponse(String url) throws RequestException {
        return getResponse(url, null);
    }

    @Override
    public Response getResponse(String url, ResponseProgressListener listener) throws RequestException {
        // The stored ETag is looked up even when mUseEtags is false, and the base getRequest still
        // sends it as If-None-Match.
        String requestEtag = EtagHelper.getRequest(mContext.getContentResolver(), url, mHttpMethod);
        HttpRequest request = getRequest(url, requestEtag);
        Response response = new Response().setMethod(mHttpMethod).setUrl(url);

        try {
            HttpResponse httpResponse = performRequest(request);
            try {
                int sc = httpResponse.getStatusCode();
                response.setStatusCode(sc);
                // The body is copied fully into memory, so the reader stays usable after the
                // connection is closed in the finally block below.
                byte[] data = ResponseParser.readResponse(httpResponse);
                // A null body becomes an empty array, so the Response reader is never null.
                if (data == null) {
                    data = new byte[0];
                }
                response.setReader(new InputStreamReader(new ByteArrayInputStream(data), JSON_CHARACTER_ENCODING));
                // Only 200 and 401 get extra handling; other codes, such as 304, return with only
                // the status and body, and the ETag stays null.
                switch (sc) {
                    case HttpURLConnection.HTTP_OK:
                        response.setEtag(getNewEtag(requestEtag, httpResponse));
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Neither branch repeats the request; the caller still receives the 401
                        // response. In the first branch the failed reauthorization is recorded
                        // both in TokenStore and in the default shared preferences.
                        if (PlayMemoriesAuthManager.useNpam2(mContext)) {
                            PlayMemoriesAuthManager.deauthorize(mContext);
                            TokenStore.INSTANCE.setReauthorizeFailed(true);
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            prefs.edit()
                                    .putBoolean(mContext.getString(R.string.prefs_npam_reauthorize_failed), true)
                                    .apply();
                        } else {
                            PlayMemoriesAuthManager.reauthorize(mContext);
                        }
                        break;
                }
            } finally {
                // Runs even when reading the body throws, so the connection is always released.
                httpResponse.disconnect();
            }

        } catch (IllegalStateException e) {
            // Both failure types are wrapped so callers only need to handle RequestException.
            throw new RequestException(e);
        } catch (IOException e) {
            throw new RequestException(e);
        }

        return response;
    }

    /**
     * Override this to provide a custom request.
     *
     * @param url The URL of the request. May contain custom parameters.
     * @param etag The eTag to use in the "If-None-Match"-header
     * @return An {@link HttpRequest} equal to or a sub-class of {@link HttpRequest}.
     */
    protected HttpRequest getRequest(String url, String etag) {
        // The casts below rely on the request being created as an HttpOAuth2Request here.
        HttpRequest request = new HttpOAuth2Request(mHttpMethod, url);
        if (mUseAuthentication) {
            ((HttpOAuth2Request) request).setAuthorizationHeaderToken(TokenStore.INSTANCE.getTokenHeaderValue(mContext));
        }
        if (etag != null) {
            Logger.d(LogCat.PLAY_MEMORIES_SERVER_COMMUNICATION, "Found matching ETag: " + etag + " with url: " + mHttpMethod + " " + url);
            ((HttpOAuth2Request) request).setIfNoneMatch(etag);
        }
        return request;
    }

    private HttpResponse performRequest(HttpRequest request) throws IOException {
        return performRequest(request, 0);
    }

    /**
     * Recursive: count holds the number of retries already made.
     */
    private HttpResponse performRequest(HttpRequest request, int count) throws IOException {
        long time = Logger.getUptimeMillis();
        HttpResponse response = mHttpStack.performRequest(request);
        int sc = response.getStatusCode();
        Logger.d(LogCat.PLAY_MEMORIES_SERVER_COMMUNICATION, "PlayMemories sc: " + sc + ", for " + mHttpMethod + " " + request.getUrl(), time);
        // Only status 500 triggers a retry. The failed response is disconnected first. If the
        // third attempt also returns 500, that response goes back to the caller.
        if (doNewRequest(sc) && count < NO_OF_RETRIES) {
            response.disconnect();
            Logger.d(LogCat.PLAY_MEMORIES_SERVER_COMMUNICATION, "Woops. Got unexpected status code: " + sc + ". Retrying...");
            response = performRequest(request, count + 1);
        }
        return response;
    }

    /**
     * Checks if the response etag isn't equal with the request etag.
     *
     * @param response The response will perhaps contain an etag.
     * @return The new etag (if provided).
     */
    private String getNewEtag(String requestEtag, final HttpResponse response) {
        // With ETags disabled, responseEtag is null. isEqual then yields either null (when
        // requestEtag is null) or false and null, so no ETag is ever reported.
        final String responseEtag = mUseEtags ? response.getHeaderField(ETAG_KEY) : null;
        // For example, request "a" and response "a" gives null, meaning unchanged. Request null
        // and response "b" gives "b". Request "a" with no response header gives isEqual(null, "a")
        // false and returns null.
        if (isEqual(responseEtag, requestEtag)) {
            return null;
        } else {
            return responseEtag;
        }
    }

    /**
     * Null is treated as an empty string, so null equals both null and "".
     */
    private boolean isEqual(String s1, String s2) {
        final String safeString1 = s1 == null ? "" : s1;
        final String safeString2 = s2 == null ? "" : s2;
        return safeString1.equals(safeString2);
    }

    private boolean doNewRequest(int statusCode) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                return true;
        }
        return false;
    }
}
