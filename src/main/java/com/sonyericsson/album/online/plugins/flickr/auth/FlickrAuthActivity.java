/*
 * Runs a three-legged OAuth 1.0 sign-in against Flickr by filling in the hooks of
 * GenericOAuthActivity. retrieveRequestToken signs a request-token call with the consumer key and
 * secret and stores the returned token and secret in the shared Bundle. getWebAuthUrl turns that
 * token into the browser authorization page. isFinalUrl watches loaded URLs for the app callback
 * and captures the verifier. retrieveAccessToken then signs with the token secret and verifier to
 * exchange everything for an access token and user details, so it depends on isFinalUrl having
 * matched first.
 */
package com.sonyericsson.album.online.plugins.flickr.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.plugins.flickr.credential.KeyStoreCredentialManager;
import com.sonyericsson.album.online.plugins.flickr.network.HttpClientConnections;
import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.Parameter;
import com.sonyericsson.album.online.plugins.flickr.utils.UrlUtils;
import com.sonyericsson.album.online.plugins.flickr.xml.ParserUtils;
import com.velnenor.socialengine.plugins.common.GenericOAuthActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

/**
 * Authenticates Flickr accounts
 */
public class FlickrAuthActivity extends GenericOAuthActivity {
    /**
     * Set only by isFinalUrl when the callback URL is seen and read by retrieveAccessToken; stays
     * empty if no callback has matched yet.
     */
    private String mVerifierToken = "";
    /**
     * Supplies the consumer key and secret used to sign both the request-token and access-token
     * calls.
     */
    private final KeyStoreCredentialManager mCredManager = new KeyStoreCredentialManager(this);

    /**
     * Clears every WebView cookie after the base teardown, so a later sign-in does not reuse this
     * session's Flickr login; the CookieSyncManager is created before CookieManager is used.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Returns false on any signing, network, HTTP status or parse failure, and true only once both
     * the request token and its secret are written into reqTokenData.
     */
    @Override
    public boolean retrieveRequestToken(Bundle reqTokenData) {
        String reqToken = null;
        String tokenSecret = null;
        List<Parameter> parameters = new ArrayList<Parameter>();

        // The signature base string is built with the encoded callback URI
        Parameter callbackUriParam = new Parameter(
                "oauth_callback", "flickr%3A%2F%2Fcall_back");
        parameters.add(callbackUriParam);
        String apiKey = mCredManager.getApiKey();
        parameters.add(new Parameter("oauth_consumer_key", apiKey));
        // The nonce comes from nanoTime and the timestamp is whole seconds, e.g. 1700000000123 ms
        // becomes "1700000000".
        parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
        parameters.add(new Parameter("oauth_signature_method",
                "HMAC-SHA1"));
        String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
        parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
        parameters.add(new Parameter("oauth_version", "1.0"));

        String finalUrl;
        try {
            // The base string covers the pre-encoded callback, and the HMAC key uses only the
            // consumer secret (null token secret) because no token exists yet.
            String baseUrl = UrlUtils.getRequestBaseString("GET",
                    "https://www.flickr.com/services/oauth/request_token/", parameters);
            String apiSecret = mCredManager.getApiSecret();
            String nonEncodedSignature = FlickrUtils.hmacsha1(baseUrl, apiSecret, null);
            // URL-encoded so any reserved characters in the signature survive as a query value.
            String finalSignature = URLEncoder.encode(nonEncodedSignature,
                    "UTF-8");
            // After signing, the pre-encoded callback is swapped for its plain form in the request
            // URL; the swap has to come after hmacsha1 because the signature must be computed over
            // the encoded value.
            parameters.remove(callbackUriParam);
            Parameter callbackUriParam1 = new Parameter("oauth_callback",
                    "flickr://call_back");
            parameters.add(callbackUriParam1);
            parameters.add(new Parameter("oauth_signature", finalSignature));
            finalUrl = UrlUtils.buildUrl("https://www.flickr.com/services/oauth/request_token/", 80,
                    "", parameters);
        } catch (UnsupportedEncodingException e) {
            return false;
        } catch (MalformedURLException e) {
            return false;
        } catch (InvalidKeyException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        HttpClientConnections connections = new HttpClientConnections(finalUrl, 1);

        try {
            HttpResponse response = connections.execute();
            // Requires both HTTP 200 and the confirmed flag; a 200 body without
            // "oauth_callback_confirmed=true" leaves both values null, so the method returns
            // false.
            if (response != null
                && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseData = ParserUtils.getStringResponse(response);
                if (null != responseData
                    && responseData.contains("oauth_callback_confirmed=true")) {
                    reqToken = ParserUtils.parseOAuthToken(responseData);
                    tokenSecret = ParserUtils.parseOAuthTokenSecret(responseData);
                }

                if (reqToken == null || tokenSecret == null) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (ClientProtocolException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        // The secret is stored under EXTRAS_ACCESS_TOKEN_SECRET, the key retrieveAccessToken reads
        // back to sign the exchange.
        reqTokenData.putString("EXTRAS_REQ_TOKEN", reqToken);
        reqTokenData.putString("EXTRAS_ACCESS_TOKEN_SECRET", tokenSecret);

        return true;
    }

    /**
     * Uses the request token stored by retrieveRequestToken; appendQueryParameter encodes the
     * values, and perms asks for delete-level access.
     */
    @Override
    public String getWebAuthUrl(Bundle reqTokenData) {
        String reqToken = reqTokenData.getString("EXTRAS_REQ_TOKEN");

        Uri uri = Uri.parse("https://www.flickr.com/services/oauth/authorize").buildUpon()
                .appendQueryParameter("oauth_token", reqToken)
                .appendQueryParameter("perms", "delete")
                .build();
        String urlString = uri.toString();

        return urlString;
    }

    /**
     * Matches by prefix, so the callback may carry a query string; on a match it also records the
     * verifier as a side effect, and a null url throws.
     */
    @Override
    public boolean isFinalUrl(String url) {
        boolean isFinalUrl = url.startsWith("flickr://call_back");

        if (isFinalUrl) {
            mVerifierToken = ParserUtils.parseOAuthVerifier(url);
        }

        return isFinalUrl;
    }

    /**
     * Unlike the request-token step, this sends no callback but does send the request token and
     * verifier, and it signs with the request-token secret as the second HMAC key part.
     */
    @Override
    public boolean retrieveAccessToken(String url, Bundle reqTokenData, Bundle accessTokenData) {
        String accessTokenStr;
        String accessTokenSecretStr;
        String userName;
        String userId;
        List<Parameter> parameters = new ArrayList<Parameter>();

        String apiKey = mCredManager.getApiKey();
        parameters.add(new Parameter("oauth_consumer_key", apiKey));
        parameters.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
        parameters.add(new Parameter("oauth_signature_method",
                "HMAC-SHA1"));
        String finalTimeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
        parameters.add(new Parameter("oauth_timestamp", finalTimeStamp));
        parameters.add(new Parameter("oauth_token",
                reqTokenData.getString("EXTRAS_REQ_TOKEN")));
        // Empty string if isFinalUrl never saw the callback.
        parameters.add(new Parameter("oauth_verifier", mVerifierToken));
        parameters.add(new Parameter("oauth_version", "1.0"));

        String finalUrl;
        try {
            String baseUrl = UrlUtils.getRequestBaseString("GET",
                    "https://www.flickr.com/services/oauth/access_token/", parameters);
            String apiSecret = mCredManager.getApiSecret();
            String nonEncodedSignature = FlickrUtils.hmacsha1(baseUrl, apiSecret,
                    reqTokenData.getString("EXTRAS_ACCESS_TOKEN_SECRET"));
            String finalSignature = URLEncoder.encode(nonEncodedSignature,
                    "UTF-8");
            parameters.add(new Parameter("oauth_signature", finalSignature));
            finalUrl = UrlUtils.buildUrl("https://www.flickr.com/services/oauth/access_token/",
                    80, "", parameters);
        } catch (UnsupportedEncodingException e) {
            return false;
        } catch (MalformedURLException e) {
            return false;
        } catch (InvalidKeyException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        HttpClientConnections connections = new HttpClientConnections(finalUrl, 1);
        try {
            HttpResponse response = connections.execute();
            // Any status other than 200, or a null response, fails without reading the body.
            if (response != null
                && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseData = ParserUtils.getStringResponse(response);
                accessTokenStr = ParserUtils.parseOAuthToken(responseData);
                accessTokenSecretStr = ParserUtils.parseOAuthTokenSecret(responseData);
                userName = ParserUtils.parseUserName(responseData);
                userId = ParserUtils.parseUserId(responseData);
            } else {
                return false;
            }
        } catch (ClientProtocolException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        // Only the token and secret are required; a null user name or id is still stored as is.
        boolean success = accessTokenStr != null && accessTokenSecretStr != null;
        if (!success) {
            return false;
        }
        accessTokenData.putString("EXTRAS_ACCESS_TOKEN", accessTokenStr);
        accessTokenData.putString("EXTRAS_ACCESS_TOKEN_SECRET", accessTokenSecretStr);
        // The user name is stored under EXTRAS_USER_EMAIL, the key getUserName reads.
        accessTokenData.putString("EXTRAS_USER_EMAIL", userName);
        accessTokenData.putString("EXTRAS_USER_ID", userId);

        return success;

    }

    /**
     * Shown while the request token is fetched; indeterminate and cancelable, with cancellation
     * reported to the given listener.
     */
    @Override
    public Dialog showReqTokenDialog(DialogInterface.OnCancelListener listener) {
        String title = getString(R.string.pre_login_progress_title);
        String message = getString(R.string.pre_login_progress_text);
        return ProgressDialog.show(this, title, message, true, true, listener);
    }

    /**
     * Same dialog style as the request-token step, but with post-login texts for the access-token
     * exchange.
     */
    @Override
    public Dialog showAccessTokenDialog(DialogInterface.OnCancelListener listener) {
        String title = getString(R.string.post_login_progress_title);
        String message = getString(R.string.post_login_progress_text);
        return ProgressDialog.show(this, title, message, true, true, listener);
    }

    @Override
    public String getAccountType() {
        return FlickrUtils.getAccountType(this);
    }

    /**
     * All three token or web-flow failure codes map to the authentication-failed text; any other
     * code gets the generic error text.
     */
    @Override
    public String getErrorMessage(int resultCode) {
        String msg;
        switch (resultCode) {
        case RESULT_REQ_TOKEN_FAILED:
        case RESULT_WEB_FLOW_FAILED:
        case RESULT_ACCESS_TOKEN_FAILED:
            msg = getResources().getString(R.string.failed_to_authenticate);
            break;
        default:
            msg = getResources().getString(R.string.generic_error_toast);
            break;
        }
        return msg;
    }

    @Override
    public String getWebFlowProgressTitle() {
        return getString(R.string.web_flow_progress_header);
    }

    /**
     * Returns the Flickr user name that retrieveAccessToken saved under EXTRAS_USER_EMAIL.
     */
    @Override
    protected String getUserName(Bundle accessTokenData) {
        return accessTokenData.getString("EXTRAS_USER_EMAIL");
    }
}
