/*
 * Runs a browser-based OAuth sign-in inside a full-screen dialog and turns its outcome into a
 * device account. A WebView loads the server's authorization page. When the WebView navigates to
 * the success redirect, that redirect's query parameters start a background task. The task
 * exchanges them for an access token over HTTP, reads the user's email from the reply, and adds an
 * account that holds the token data. The activity reports the outcome through setResult and
 * finish(): RESULT_OK only when token data was read and the account was added, otherwise the
 * custom error code. mDialog is shared by both stages, first holding the web dialog and then the
 * token progress dialog, and the detached flag gates spinner and dialog calls once the web dialog
 * leaves its window.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpResponse;
import com.sonyericsson.album.online.http.HttpRequest;
import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.http.HttpUrlConnectionStack;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.common.ProviderUtils;
import com.sonyericsson.album.online.playmemories.common.UserAgentUtil;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.JsonDeserializer;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.ErrorResponse;
import com.sonyericsson.album.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;

public class PlayMemoriesWebLoginActivity extends Activity {

    /** Result code used when the web login fails or is cancelled */
    private static final int RESULT_WEBLOGIN_ERROR = -42;

    /**
     * Current dialog: the full-screen web dialog from startWebFlow, later replaced by the token
     * progress dialog in AccessTokenTask.onPreExecute; onDestroy cancels whichever one it holds.
     */
    private Dialog mDialog;

    /**
     * Page-load spinner, shown from onPageStarted and dismissed on page finish, on a load error or
     * in onDestroy.
     */
    private ProgressDialog mLoadingSpinner;
    /**
     * Set to true by the web dialog's onDetachedFromWindow and never reset; once set, every
     * spinner call is skipped and the web dialog's dismiss() does nothing.
     */
    private boolean mLoadingSpinnerDetached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default outcome, so leaving before any later setResult call reports the login as
        // cancelled.
        setResult(RESULT_CANCELED);
        mLoadingSpinner = new ProgressDialog(this);
        // The spinner is built here but only shown by the WebViewClient when a page starts
        // loading.
        mLoadingSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingSpinner.setMessage(getString(R.string.web_flow_progress_header));

        // Opens the web dialog at once; the activity never sets a content view of its own and
        // shows only dialogs.
        startWebFlow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling the current dialog keeps it from outliving the destroyed activity's window.
        if (mDialog != null) {
            mDialog.cancel();
        }

        // The spinner is dismissed only while the web dialog is still attached; once the flag is
        // set the spinner is left alone.
        boolean dismissLoadingSpinner = (mLoadingSpinner != null & !mLoadingSpinnerDetached);
        if (dismissLoadingSpinner) {
            mLoadingSpinner.dismiss();
        }
    }

    /**
     * Start login web flow.
     * Build all necessary strings for create new account web flow.
     */
    private void startWebFlow() {
        // The default locale supplies lang and cntry; when no language code is available, both
        // fall back to en and us.
        String language = Locale.getDefault().getISO3Language();
        String country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(language)) {
            language = "en";
            country = "us";
        }

        // Authorization URL: the API base plus oauth2/auth, with the app name, the locale and the
        // redirect address that isFinalUrl later watches for.
        Uri url = Uri.parse(PlayMemoriesServer.getApiUrl(this)).buildUpon()
                .appendEncodedPath("oauth2/auth")
                .appendQueryParameter("app", "xperiaalbum")
                .appendQueryParameter("lang", language)
                .appendQueryParameter("cntry", country)
                .appendQueryParameter("redirect_url", "http://playmemoriesonline.com/ui/pmb/reg/success")
                .build();

        WebView webView = getOAuthWebView(url.toString());

        // Translucent full-screen dialog hosting the WebView; its two overrides tie the detached
        // flag to this dialog's window.
        Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public void onDetachedFromWindow() {
                // Raised before super so later spinner and dismiss calls already see the dialog as
                // gone.
                mLoadingSpinnerDetached = true;
                super.onDetachedFromWindow();
            }

            @Override
            public void dismiss() {
                // After detachment dismiss() is a no-op, so a dismiss call, such as the one in
                // onPreExecute, does not act on a window that is no longer attached.
                if (!mLoadingSpinnerDetached) {
                    super.dismiss();
                }
            }
        };

        dlg.setContentView(webView);
        // Back or any other cancel of the web dialog ends the login with the error code rather
        // than the default cancelled result.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(PlayMemoriesWebLoginActivity.RESULT_WEBLOGIN_ERROR);
                finish();
            }
        });
        dlg.show();
        // Stored after show() so onDestroy and AccessTokenTask can reach the web dialog.
        mDialog = dlg;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView getOAuthWebView(final String webAuthUrl) {
        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView load every resource itself.
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start, including redirects inside the flow, shows the spinner until
                // that page finishes or fails.
                if (mLoadingSpinner != null && !mLoadingSpinnerDetached) {
                    mLoadingSpinner.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (mLoadingSpinner != null && !mLoadingSpinnerDetached) {
                    mLoadingSpinner.dismiss();
                }
            }

            // Any load error ends the whole flow: the spinner is dismissed, the result becomes the
            // error code with an empty intent, a toast is shown, and the activity finishes.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (mLoadingSpinner != null && !mLoadingSpinnerDetached) {
                    mLoadingSpinner.dismiss();
                }

                setResult(RESULT_WEBLOGIN_ERROR, new Intent());
                final String authenticationFailedMessage = getResources().getString(R.string.failed_to_authenticate);
                Toast.makeText(PlayMemoriesWebLoginActivity.this, authenticationFailedMessage, Toast.LENGTH_LONG).show();
                PlayMemoriesWebLoginActivity.this.finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (!isFinalUrl(url)) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    return true;
                } catch (IllegalStateException e) {
                    // Final url without the expected parameters: reload the start page.
                    Logger.e("Weblogin - shouldOverrideUrlLoading() IllegalStateException: ", e);
                    // Reloading the authorization page restarts the flow; the true below then
                    // stops the WebView from loading the incomplete redirect itself.
                    view.loadUrl(webAuthUrl);
                }
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on for the login pages, and the wide viewport makes the WebView
        // honour their viewport settings.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Loading starts before the WebView is placed into the dialog's content.
        webView.loadUrl(webAuthUrl);

        return webView;
    }

    /**
     * Decides whether a URL is the success redirect and, as a side effect, starts the token
     * exchange. The four query parameters are checked in the order url, redirect_uri, oauth_code,
     * gid, and the first empty one throws. Example: a redirect carrying url and redirect_uri but
     * no oauth_code throws "oauth_code is empty" and no task starts. A URL with any other prefix
     * returns false without checks.
     */
    private boolean isFinalUrl(final String string) throws IllegalStateException {
        boolean isFinal = false;
        if (!TextUtils.isEmpty(string) && string.startsWith("http://playmemoriesonline.com/ui/pmb/reg/success")) {
            isFinal = true;

            Uri url = Uri.parse(string);
            String oauthCode, gid, redirectUri, offeredUrl;

            offeredUrl = url.getQueryParameter("url");
            if (TextUtils.isEmpty(offeredUrl)) {
                throw new IllegalStateException("url is empty");
            }
            redirectUri = url.getQueryParameter("redirect_uri");
            if (TextUtils.isEmpty(redirectUri)) {
                throw new IllegalStateException("redirect_uri is empty");
            }
            oauthCode = url.getQueryParameter("oauth_code");
            if (TextUtils.isEmpty(oauthCode)) {
                throw new IllegalStateException("oauth_code is empty");
            }
            gid = url.getQueryParameter("gid");
            if (TextUtils.isEmpty(gid)) {
                throw new IllegalStateException("gid is empty");
            }

            // The task's UI-thread callbacks swap the dialogs and set the activity result; the
            // network and account work run off the UI thread.
            AsyncTask<Void, Void, AccessTokenTaskResult> accessTokenTask = new AccessTokenTask(oauthCode, gid, redirectUri, offeredUrl);
            accessTokenTask.execute();
        }
        return isFinal;
    }

    /**
     * Indeterminate, cancelable progress dialog shown while the token is fetched; the given
     * listener decides what cancelling means.
     */
    private Dialog showAccessTokenDialog(final DialogInterface.OnCancelListener cancelListener) {
        String title = getString(R.string.login_progress_title);
        String text = getString(R.string.post_login_progress_text);
        return ProgressDialog.show(this, title, text, true, true, cancelListener);
    }

    /**
     * Exchanges the redirect parameters for a token and creates the account: onPreExecute swaps
     * the web dialog for a progress dialog, doInBackground does the network and AccountManager
     * work, and onPostExecute sets the result and finishes.
     */
    private class AccessTokenTask extends AsyncTask<Void, Void, AccessTokenTaskResult> {

        private final String mOAuthCode;
        private final String mGid;
        private final String mRedirectUri;
        private final String mUrl;

        public AccessTokenTask(final String oAuthCode, final String gid, final String redirectUri, final String url) {
            super();
            mOAuthCode = oAuthCode;
            mGid = gid;
            mRedirectUri = redirectUri;
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            // If the activity is already finishing, no progress dialog is shown and mDialog keeps
            // the web dialog.
            if(isFinishing()) {
                return;
            }

            if (mDialog != null && mDialog.isShowing()) {
                // hide the web page dialog before showing the progress dialog
                mDialog.dismiss();
            }
            // Cancelling the progress dialog reports the error code and finishes the activity.
            mDialog = showAccessTokenDialog(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setResult(RESULT_WEBLOGIN_ERROR);
                    finish();
                }
            });
        }

        @Override
        protected AccessTokenTaskResult doInBackground(Void... params) {
            boolean isAccountCreated = false;
            Bundle accessTokenData = new Bundle();

            // retrieveAccessToken fills accessTokenData with the EXTRAS_* keys it parsed and
            // returns whether the whole reply was read.
            boolean success = retrieveAccessToken(getApplicationContext(), mOAuthCode, mGid, mRedirectUri, mUrl, accessTokenData);
            if (success) {
                // If we fail to get the username no account will be added
                String userName = getUserName(accessTokenData);

                if (!TextUtils.isEmpty(userName)) {
                    // An account is only added when the account type is available; a null type
                    // leaves isAccountCreated false.
                    String accountType = ProviderUtils.getXperiaAccountType(PlayMemoriesWebLoginActivity.this);

                    if (accountType != null) {
                        Account account = new Account(userName, accountType);
                        AccountManager am = AccountManager.get(PlayMemoriesWebLoginActivity.this);

                        // The account gets no password and no initial user data; a false return,
                        // for example when the account already exists, skips the remaining steps,
                        // and the task then reports failure.
                        isAccountCreated = am.addAccountExplicitly(account, null, null);
                        if (isAccountCreated) {
                            Bundle intentBundle = getIntent().getExtras();
                            // User data and the authenticator reply are only written when the
                            // launching intent carries extras.
                            if (intentBundle != null) {
                                Set<String> intentKeys = accessTokenData.keySet();
                                for (String key : intentKeys) {
                                    // Copies every parsed EXTRAS_* value, such as the token, its
                                    // type, its expiry and the email, into the account;
                                    // updateAuthPrefs reads them back from AccountManager, so this
                                    // loop must run first.
                                    am.setUserData(account, key, accessTokenData.getString(key));
                                }

                                AccountAuthenticatorResponse authenticatorResponse = intentBundle.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                                Bundle accountBundle = new Bundle();
                                accountBundle.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
                                accountBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                // Hands the new account's name and type back to the caller that
                                // started the add-account request.
                                authenticatorResponse.onResult(accountBundle);

                                updateAuthPrefs(account, am);
                            }
                        }
                    }
                } else {
                    // An empty bundle marks the failure for onPostExecute even though a token was
                    // read.
                    accessTokenData = Bundle.EMPTY;
                    Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                            "No username retrieved when logging in to PlayMemories with " +
                                    "WebLogin.");
                }
            } else {
                // Discards any fields that were parsed before the exchange failed.
                accessTokenData = Bundle.EMPTY;
                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                        "Couldn't retrieve access token when logging in to PlayMemories with " +
                                "WebLogin.");
            }
            return new AccessTokenTaskResult(accessTokenData, isAccountCreated);
        }

        @Override
        protected void onPostExecute(AccessTokenTaskResult taskResult) {
            if(isFinishing()) {
                return;
            }

            // Removes the token progress dialog before the toast and finish.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // Success needs both a non-empty token bundle and a created account. Example: the
            // token and email are read but addAccountExplicitly returns false, so the bundle is
            // non-empty with the flag false, and the error path runs.
            if (taskResult.mAccessTokenData.isEmpty() || !taskResult.mIsAccountCreated) {
                String text = getResources().getString(R.string.failed_to_authenticate);
                Toast.makeText(PlayMemoriesWebLoginActivity.this, text, Toast.LENGTH_LONG).show();
                setResult(RESULT_WEBLOGIN_ERROR);
            } else {
                setResult(RESULT_OK);
            }

            finish();
        }
    }

    private String getUserName(Bundle accessTokenData) {
        // The email from my_info serves as the account name; the result is null when the reply had
        // no usable email.
        return accessTokenData.getString("EXTRAS_USER_EMAIL");
    }

    /**
     * Hands the access token, its type and expiration time stored for the account
     * to the PlayMemories authorization manager.
     */
    private void updateAuthPrefs(Account account, AccountManager am) {
        String accessToken, tokenType, tokenExpiresStr;
        // Stays 0 when the expiry is missing or not an integer; for example, "3600" gives 3600,
        // while "abc" is logged and leaves 0.
        int accessTokenExpires = 0;
        // These are read back from AccountManager, so they are the values stored by the loop in
        // doInBackground.
        accessToken = am.getUserData(account, "EXTRAS_ACCESS_TOKEN");
        tokenType = am.getUserData(account, "EXTRAS_ACCESS_TOKEN_TYPE");
        tokenExpiresStr = am.getUserData(account, "EXTRAS_ACCESS_TOKEN_EXPIRES");

        if (tokenExpiresStr != null) {
            try {
                accessTokenExpires = Integer.parseInt(tokenExpiresStr);
            } catch (NumberFormatException nfe) {
                Logger.e("Could not parse to integer.", nfe);
            }
        }

        PlayMemoriesAuthManager.authorizationSuccessfullyFinished(
                getApplicationContext(), accessToken, tokenType, accessTokenExpires);
    }

    /**
     * Opens streams to Play Memories web site and gets access token and, is logged in, user info.
     */
    private static boolean retrieveAccessToken(Context context, String oauthCode, String gid, String redirectUri, String url, Bundle accessTokenData) {
        // True only when the reply is 200 with a body that parsed completely; any other status, an
        // empty body or any caught exception gives false.
        boolean ret = false;
        HttpStack httpStack = null;
        try {
            String userAgent = UserAgentUtil.getUserAgent(context);
            // A new connection stack is created on each call, using the app's user agent string.
            httpStack = new HttpUrlConnectionStack(userAgent);

            // Token request: a GET to the API base plus oauth2/token, echoing the four redirect
            // parameters as query values.
            Uri.Builder getAccessTokenUrl = Uri.parse(PlayMemoriesServer.getApiUrl(context)).buildUpon();
            getAccessTokenUrl.appendEncodedPath("oauth2/token");
            getAccessTokenUrl.appendQueryParameter("oauth_code", oauthCode);
            getAccessTokenUrl.appendQueryParameter("gid", gid);
            getAccessTokenUrl.appendQueryParameter("redirect_uri", redirectUri);
            getAccessTokenUrl.appendQueryParameter("url", url);

            HttpRequest request = new HttpRequest(HttpMethod.GET, getAccessTokenUrl.build().toString());
            HttpResponse reply = httpStack.performRequest(request);

            try {
                // The body and status are read before the switch so each branch can parse or log
                // them.
                InputStream entity = reply.getResponseAsStream();
                final int statusCode = reply.getStatusCode();

                switch (statusCode) {
                    case HttpStatus.SC_OK:
                        if (entity != null) {

                            // Parses one top-level JSON object; known keys are copied into the
                            // bundle under EXTRAS_* names, and the value of any other key is
                            // skipped whether it is nested or not.
                            JsonReader reader = new JsonReader(new InputStreamReader(entity, HTTP.UTF_8));
                            reader.beginObject();
                            String name;
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("access_token")) {
                                    accessTokenData.putString("EXTRAS_ACCESS_TOKEN", reader.nextString());
                                } else if (name.equals("token_type")) {
                                    accessTokenData.putString("EXTRAS_ACCESS_TOKEN_TYPE", reader.nextString());
                                } else if (name.equals("expires_in")) {
                                    // expires_in is read as an int and stored as its decimal
                                    // string, so 3600 becomes "3600", because the bundle and the
                                    // account user data hold strings.
                                    accessTokenData.putString("EXTRAS_ACCESS_TOKEN_EXPIRES",
                                            String.valueOf(reader.nextInt()));
                                } else if (name.equals("my_info")) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        // Only my_info.email is kept, and only when it is not JSON
                                        // null; a null email leaves EXTRAS_USER_EMAIL unset, which
                                        // later blocks account creation.
                                        if (reader.nextName().equals("email") && reader.peek() != JsonToken.NULL) {
                                                accessTokenData.putString("EXTRAS_USER_EMAIL", reader.nextString());
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            reader.close();
                            Log.d("Album", Debug.Log.format(PlayMemoriesWebLoginActivity.class,
                                    "success using url =" + url));
                            // Set only after endObject, so a body that fails to parse throws into
                            // the catch blocks and the result stays false.
                            ret = true;
                            break;
                        }
                        // A reply without a body is handled as an error response
                    case HttpStatus.SC_BAD_REQUEST:
                    case HttpStatus.SC_UNAUTHORIZED:
                        // Reached without a body either by a 200 reply without one, falling
                        // through, or by a 400 or 401 reply without one; both cases only log the
                        // status.
                        if (entity == null) {
                            Logger.e("oauth2/token - Empty response, status code: " + statusCode);
                            break;
                        }
                        // Error bodies are deserialized into ErrorResponse and logged, and the
                        // result stays false.
                        JsonDeserializer deserializer = new JsonDeserializer();
                        ErrorResponse errorResponse = deserializer.fromJson(
                                new InputStreamReader(reply.getResponseAsStream(), HTTP.UTF_8),
                                ErrorResponse.class);
                        errorResponse.log();
                        break;
                    default:
                        Logger.e("oauth2/token - Unexpected status code in response: " + statusCode);
                        break;
                }
            } finally {
                // Disconnect runs on every path out of the inner block, including parse
                // exceptions.
                reply.disconnect();
            }
        } catch (IllegalStateException e) {
            // Parser state errors and I/O or malformed-JSON errors are logged and reported as
            // false.
            Logger.e("Request failed" + e.toString());
        } catch (IOException e) {
            Logger.e("Request failed" + e.toString());
        }
        return ret;
    }

    /**
     * Carries the token bundle and the account-created flag from doInBackground to onPostExecute.
     */
    private static class AccessTokenTaskResult {
        final Bundle mAccessTokenData;
        final boolean mIsAccountCreated;

        AccessTokenTaskResult(Bundle accessTokenData, boolean isAccountCreated) {
            mAccessTokenData = accessTokenData;
            mIsAccountCreated = isAccountCreated;
        }

    }

}
