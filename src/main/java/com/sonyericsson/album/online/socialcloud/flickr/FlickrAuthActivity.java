/*
 * Supplies the Flickr steps of a three-legged OAuth 1.0 login to GenericOAuthActivity: get a
 * request token, build the browser authorization URL, spot the callback URL, then trade the
 * request token for an access token. Data moves between steps in Bundles. The request token and
 * its secret go out in outExtras and come back as reqExtras; the access token, its secret, the
 * user name and the id leave in a second outExtras. Only the verifier is kept in a field:
 * isFinalUrl sets it and retrieveAccessToken reads it, so the callback must be seen before the
 * exchange. Both network steps sign their GET query parameters with HMAC-SHA1.
 */
package com.sonyericsson.album.online.socialcloud.flickr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpRequest;
import com.sonyericsson.album.online.http.HttpResponse;
import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.socialcloud.flickr.credential.KeyStoreCredentialManager;
import com.sonyericsson.album.online.socialcloud.flickr.utils.FlickrUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.Parameter;
import com.sonyericsson.album.online.socialcloud.flickr.utils.ParserUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.UrlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * OAuth login flow for Flickr accounts.
 */
public class FlickrAuthActivity extends GenericOAuthActivity {

    /**
     * Empty until isFinalUrl sees the callback URL; sent as oauth_verifier in the access token
     * request.
     */
    private String mVerifierToken = "";
    /**
     * Source of the consumer key and secret that sign both token requests.
     */
    private final KeyStoreCredentialManager mCredManager = new KeyStoreCredentialManager(this);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All WebView cookies are removed when the activity is destroyed, so the next web login
        // starts with no stored session.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    @Override
    public boolean retrieveRequestToken(Bundle outExtras) {
        final String callback = "flickr%3A%2F%2Fcall_back";
        String baseString = "https://www.flickr.com/services/oauth/request_token/";
        String encoded;
        List<Parameter> params = new ArrayList<Parameter>();
        Parameter callbackParam = new Parameter("oauth_callback", callback);
        params.add(callbackParam);
        String key = mCredManager.getApiKey();
        params.add(new Parameter("oauth_consumer_key", key));
        // The nonce comes from System.nanoTime and the timestamp is in whole seconds, e.g. 5999 ms
        // gives "5"; both are part of the signed data.
        params.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
        params.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        params.add(new Parameter("oauth_timestamp", timeStamp));
        params.add(new Parameter("oauth_version", "1.0"));
        try {
            // The signature covers the method, the URL and every parameter added so far, and
            // oauth_signature is added only afterwards. The key uses the consumer secret with a
            // null token secret, since no token exists yet.
            String signature = UrlUtils.getRequestBaseString(HttpMethod.GET.name(), baseString, params);
            String tokenSecret = mCredManager.getApiSecret();
            signature = FlickrUtils.hmacsha1(signature, tokenSecret, null);
            signature = URLEncoder.encode(signature, "UTF-8");
            // The encoded callback is swapped for the plain one only after signing, so the signed
            // form and the sent form each keep their own shape.
            params.remove(callbackParam);
            params.add(new Parameter("oauth_callback", "flickr://call_back"));
            params.add(new Parameter("oauth_signature", signature));

            // Any encoding, URL, key or algorithm failure while signing ends the step with false,
            // and no request is sent.
            encoded = UrlUtils.buildUrl(baseString, 80, "", params);
        } catch (UnsupportedEncodingException e) {
            return false;
        } catch (MalformedURLException e) {
            return false;
        } catch (InvalidKeyException e) {
            Logger.w("The given key is inappropriate for initializing the HMAC-SHA1", e);
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }

        HttpRequest httpGet = new HttpRequest(HttpMethod.GET, encoded);
        HttpStack httpClient = HttpStackFactory.newStack(this);
        String token = null;
        String secret = null;
        HttpResponse response = null;
        try {
            response = httpClient.performRequest(httpGet);

            // Tokens are read only from a 200 response whose body contains
            // oauth_callback_confirmed=true; anything else leaves them null and the method returns
            // false.
            if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                String content = response.getResponseAsString();
                if (content != null && content.contains("oauth_callback_confirmed=true")) {
                    token = ParserUtils.parseOAuthToken(content);
                    secret = ParserUtils.parseOAuthTokenSecret(content);
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            // The connection is released whether the request succeeded, failed or threw.
            if (response != null) {
                response.disconnect();
            }
        }
        if (token != null && secret != null) {
            outExtras.putString("EXTRAS_REQ_TOKEN", token);
            // The request token secret is stored under the access-secret key; retrieveAccessToken
            // reads it back from reqExtras under that same key to sign the exchange.
            outExtras.putString("EXTRAS_ACCESS_TOKEN_SECRET", secret);
            return true;
        }
        return false;
    }

    @Override
    public String getWebAuthUrl(Bundle extras) {
        String baseString = "https://www.flickr.com/services/oauth/authorize";
        String token = extras.getString("EXTRAS_REQ_TOKEN");
        // The authorization URL carries the request token and asks for the delete permission
        // level.
        Uri uri = Uri.parse(baseString).buildUpon().appendQueryParameter("oauth_token", token)
                .appendQueryParameter("perms", "delete").build();
        return uri.toString();
    }

    @Override
    public boolean isFinalUrl(String url) {
        // A prefix match on the callback, so a query string after it still counts. As a side
        // effect the verifier is parsed from the URL and kept for retrieveAccessToken.
        boolean callbackUrl = url.startsWith("flickr://call_back");
        if (callbackUrl) {
            mVerifierToken = ParserUtils.parseOAuthVerifier(url);
        }
        return callbackUrl;
    }

    @Override
    public boolean retrieveAccessToken(String url, Bundle reqExtras, Bundle outExtras) {
        String baseString = "https://www.flickr.com/services/oauth/access_token/";
        String encoded;
        List<Parameter> params = new ArrayList<Parameter>();
        String key = mCredManager.getApiKey();
        params.add(new Parameter("oauth_consumer_key", key));
        params.add(new Parameter("oauth_nonce", Long.toString(System.nanoTime())));
        params.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        params.add(new Parameter("oauth_timestamp", timeStamp));
        // The access request adds the request token from the first step and the verifier captured
        // by isFinalUrl to the signed parameters.
        params.add(new Parameter("oauth_token", reqExtras.getString("EXTRAS_REQ_TOKEN")));
        params.add(new Parameter("oauth_verifier", mVerifierToken));
        params.add(new Parameter("oauth_version", "1.0"));
        try {
            String signature = UrlUtils.getRequestBaseString(HttpMethod.GET.name(), baseString, params);
            String tokenSecret = mCredManager.getApiSecret();
            String reqTokenSecret = reqExtras.getString("EXTRAS_ACCESS_TOKEN_SECRET");
            // The signing key now joins the consumer secret with the request token secret from the
            // first step.
            signature = FlickrUtils.hmacsha1(signature, tokenSecret, reqTokenSecret);
            signature = URLEncoder.encode(signature, "UTF-8");
            params.add(new Parameter("oauth_signature", signature));

            encoded = UrlUtils.buildUrl(baseString, 80, "", params);
        } catch (UnsupportedEncodingException e) {
            return false;
        } catch (MalformedURLException e) {
            return false;
        } catch (InvalidKeyException e) {
            Logger.w("The given key is inappropriate for initializing the HMAC-SHA1", e);
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }

        HttpRequest httpGet = new HttpRequest(HttpMethod.GET, encoded);
        HttpStack httpClient = HttpStackFactory.newStack(this);
        String accessToken = null;
        String accessTokenSecret = null;
        String userEmail = null;
        String userId = null;
        HttpResponse response = null;
        try {
            response = httpClient.performRequest(httpGet);

            // Only a 200 response is parsed; the user name and id come from the same body as the
            // token and secret.
            if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                String content = response.getResponseAsString();
                accessToken = ParserUtils.parseOAuthToken(content);
                accessTokenSecret = ParserUtils.parseOAuthTokenSecret(content);
                userEmail = ParserUtils.parseUserName(content);
                userId = ParserUtils.parseUserId(content);
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }

        // Success depends only on the token and the secret; the user name and id are stored even
        // when null.
        boolean success = accessToken != null && accessTokenSecret != null;
        if (success) {
            outExtras.putString("EXTRAS_ACCESS_TOKEN", accessToken);
            outExtras.putString("EXTRAS_ACCESS_TOKEN_SECRET", accessTokenSecret);
            outExtras.putString("EXTRAS_USER_EMAIL", userEmail);
            outExtras.putString("EXTRAS_USER_ID", userId);
        }
        return success;
    }

    @Override
    public Dialog showReqTokenDialog(DialogInterface.OnCancelListener onCancelListener) {
        ProgressDialog dialog = ProgressDialog.show(
                this,
                getString(R.string.pre_login_progress_title),
                getString(R.string.pre_login_progress_text),
                true, true, onCancelListener);
        // Touching outside the dialog does not cancel it, but because it was created cancelable,
        // back still cancels through onCancelListener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public Dialog showAccessTokenDialog(DialogInterface.OnCancelListener onCancelListener) {
        return ProgressDialog.show(this, getString(R.string.post_login_progress_title),
                getString(R.string.post_login_progress_text), true, true, onCancelListener);
    }

    @Override
    public String getAccountType() {
        return FlickrUtils.getAccountType(this);
    }

    @Override
    public String getErrorMessage(int reason) {
        String message;
        // The three token and web-flow failure codes share the authentication-failure text; any
        // other code gets the generic error.
        switch (reason) {
            case RESULT_REQ_TOKEN_FAILED:
            case RESULT_WEB_FLOW_FAILED:
            case RESULT_ACCESS_TOKEN_FAILED:
                message = getResources().getString(R.string.failed_to_authenticate);
                break;
            default:
                message = getResources().getString(R.string.generic_error_toast);
        }
        return message;
    }

    @Override
    public String getWebFlowProgressTitle() {
        return getString(R.string.web_flow_progress_header);
    }

    @Override
    protected String getUserName(Bundle bundle) {
        // The user name is the value retrieveAccessToken stored under EXTRAS_USER_EMAIL, which was
        // filled from ParserUtils.parseUserName.
        return bundle.getString("EXTRAS_USER_EMAIL");
    }
}
