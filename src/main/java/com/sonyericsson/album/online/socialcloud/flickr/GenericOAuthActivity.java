package com.sonyericsson.album.online.socialcloud.flickr;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.util.AsyncTaskWrapper;

/**
 * Activity to perform entire authentication.
 */
public abstract class GenericOAuthActivity extends AccountAuthenticatorActivity {

    private ProgressDialog mLoadingSpinner;
    // Set once the web flow dialog has been detached from its window
    protected boolean mLoadingSpinnerDetached = false;

    private Dialog mDialog;
    private AsyncTaskWrapper<Void, Void, Bundle> mReqTokenTask;

    /**
     * Internal error, requestToken generation failed.
     */
    public static final int RESULT_REQ_TOKEN_FAILED = 2;

    /**
     * Internal error, Web authentication failed.
     */
    public static final int RESULT_WEB_FLOW_FAILED = 3;

    /**
     * Internal error, AccessToken generation failed.
     */
    public static final int RESULT_ACCESS_TOKEN_FAILED = 4;

    /**
     * Dialog box for request token creation is NULL.
     */
    public static final int RESULT_NULL_REQ_TOKEN_DIALOG = 5;

    /**
     * Dialog box for access token creation is NULL.
     */
    public static final int RESULT_NULL_ACCESS_TOKEN_DIALOG = 6;

    /**
     * AuthUrl is null.
     */
    public static final int RESULT_NULL_AUTH_URL = 7;

    /**
     * Web flow is canceled.
     */
    public static final int RESULT_WEB_FLOW_CANCELED = 8;

    /**
     * Request Token flow is canceled.
     */
    public static final int RESULT_REQ_TOKEN_DIALOG_CANCELED = 9;

    /**
     * Access Token flow is canceled.
     */
    public static final int RESULT_ACCESS_TOKEN_DIALOG_CANCELED = 10;

    /**
     * Failed to add account to AccountManager.
     */
    public static final int RESULT_FAILED_TO_ADD_ACCOUNT = 11;

    /**
     * Unknown problem while authentication.
     */
    public static final int RESULT_UNKNOWN_ERROR = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is built with it.
        setTheme(((IThemeManagerAccessor)getApplication()).getThemeManager().getTheme());
        super.onCreate(savedInstanceState);
        // Default result, so every exit before the account is stored reports RESULT_CANCELED
        // unless a later setResult replaces it.
        setResult(RESULT_CANCELED);

        mLoadingSpinner = new ProgressDialog(this);
        mLoadingSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingSpinner.setMessage(getWebFlowProgressTitle());
        // Only touches outside are ignored; the back key still cancels and ends the flow with
        // RESULT_WEB_FLOW_CANCELED.
        mLoadingSpinner.setCanceledOnTouchOutside(false);
        mLoadingSpinner.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_WEB_FLOW_CANCELED);
                finish();
            }
        });
        // Starts the chain: request token, then web flow, then access token, then account
        // creation.
        mReqTokenTask = getReqTokenTask().execute();
        getWindow().getAttributes().windowAnimations = R.style.ActivityTransitionAnim;
    }

    @Override
    protected void onDestroy() {
        // Once the web flow dialog has detached, the spinner is left alone.
        if (mLoadingSpinner != null && mLoadingSpinnerDetached == false) {
            mLoadingSpinner.dismiss();
        }
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
        if (mReqTokenTask != null) {
            mReqTokenTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Called once the authentication flow using web flow is complete.
     *
     * @param callback the callback url, used to fetch the required verifier.
     * @param reqTokenData the RequestToken details for which verifier is fetched.
     */
    private void onWebFlowComplete(String callback, Bundle reqTokenData) {
        getAccessTokenTask().execute(Pair.create(callback, reqTokenData));
    }

    /**
     * Opens the web flow for the user to authorize the app in a full screen dialog.
     *
     * @param reqToken which has the details which is fetched during requestToken
     */
    protected void startWebFlow(Bundle reqToken) {
        // A null URL from the subclass ends the activity with RESULT_NULL_AUTH_URL and an error
        // toast.
        String authUrl = getWebAuthUrl(reqToken);
        if (authUrl == null) {
            setResult(RESULT_NULL_AUTH_URL);
            Toast.makeText(this, getErrorMessage(RESULT_NULL_AUTH_URL), Toast.LENGTH_LONG).show();
            finish();
        } else {
            //Gets the WebView which shows the web flow.
            WebView webView = getOAuthWebView(reqToken, authUrl);
            if (webView != null) {
                // Once this dialog has left its window, the shared flag turns off every later
                // spinner show and dismiss, and dismiss() on this dialog becomes a no-op.
                Dialog dg = new Dialog(this,
                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
                    @Override
                    public void onDetachedFromWindow() {
                        mLoadingSpinnerDetached = true;
                        super.onDetachedFromWindow();
                    }

                    @Override
                    public void dismiss() {
                        if (!mLoadingSpinnerDetached) {
                            super.dismiss();
                        }
                    }
                };
                dg.setContentView(webView);
                dg.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_WEB_FLOW_CANCELED);
                        finish();
                    }
                });
                dg.show();
                // Kept so onDestroy can cancel the web flow dialog.
                mDialog = dg;
            }
        }
    }

    /**
     * Returns an instance of AsyncTask used to fetch Request Token.
     *
     * @return an instance of AsyncTask to fetch Request Token
     */
    AsyncTaskWrapper<Void, Void, Bundle> getReqTokenTask() {
        return new ReqTokenTask();
    }

    /**
     * Returns an instance of AsyncTask used to fetch Access Token.
     *
     * @return an instance of AsyncTask to fetch Access Token
     */
    AsyncTaskWrapper<Pair<String, Bundle>, Void, Bundle> getAccessTokenTask() {
        return new AccessTokenTask();
    }

    /**
     * Class used to fetch the request token.
     */
    class ReqTokenTask extends AsyncTaskWrapper<Void, Void, Bundle> {

        /**
         * This field shadows the activity's mDialog, so onDestroy never cancels the request token
         * dialog; it stays null when the activity was already finishing.
         */
        private Dialog mDialog;


        /**
         * Does the implementation specific work which should be done before calling
         * retrievals specific to Request Token.
         *
         */
        void preGetReqToken() {
            // When already finishing, no dialog is shown and mDialog stays null, so the null
            // branch below ends the flow with RESULT_NULL_REQ_TOKEN_DIALOG.
            if (!isFinishing()) {
                mDialog = showReqTokenDialog(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_REQ_TOKEN_DIALOG_CANCELED);
                        finish();
                    }
                });
            }
            // A null dialog from the subclass aborts the flow; the task is canceled so the
            // retrieval is not carried on.
            if (mDialog == null) {
                setResult(RESULT_NULL_REQ_TOKEN_DIALOG);
                finish();
                this.cancel(false);
            }
        }

        /**
         * Returns an instance of REQ_TOKEN bundle.
         * This method calls implementation specific methods to add values to the ReqTokenData
         * bundle.
         *
         * @return required ReqTokenData, or null if the retrieval failed
         */
        Bundle getReqToken() {
            Bundle reqTokenData = new Bundle();
            if (retrieveRequestToken(reqTokenData)) {
                return reqTokenData;
            } else {
                return null;
            }
        }

        /**
         * Does implementation specific work on REQ_TOKEN data.
         *
         * @param reqTokenData The request tokens. Should be null if failed
         */
        void postGetReqToken(Bundle reqTokenData) {
            // The progress dialog is closed before either the web flow opens or the activity
            // finishes.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (reqTokenData != null) {
                startWebFlow(reqTokenData);
            } else {
                setResult(RESULT_REQ_TOKEN_FAILED);
                Toast.makeText(GenericOAuthActivity.this,
                        getErrorMessage(RESULT_REQ_TOKEN_FAILED), Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            preGetReqToken();
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            return getReqToken();
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // finish() is called on every cancel and null dialog path, so this check keeps
            // postGetReqToken from dereferencing a null mDialog.
            if (!isFinishing()) {
                postGetReqToken(result);
            }
        }
    }

    /**
     * Class used to fetch the access token.
     */
    class AccessTokenTask extends AsyncTaskWrapper<Pair<String, Bundle>, Void, Bundle> {

        /**
         * This shadows the activity's mDialog as well; onDestroy never cancels this dialog, and
         * mUserName is written on the background thread before onPostExecute reads it.
         */
        private Dialog mDialog;
        private String mUserName;

        /**
         * Does the implementation specific work which should be done before calling
         * retrievals specific to Access Token.
         */
        void preGetAccessToken() {
            if (!isFinishing()) {
                mDialog = showAccessTokenDialog(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_ACCESS_TOKEN_DIALOG_CANCELED);
                        finish();
                    }
                });
            }
            if (mDialog == null) {
                setResult(RESULT_NULL_ACCESS_TOKEN_DIALOG);
                finish();
                this.cancel(false);
            }
        }

        /**
         * Returns an instance of ACCESS_TOKEN bundle. This method calls implementation specific
         * methods to add values to the AccessTokenData bundle and to fetch the user name.
         *
         * @param callback required to get the verifier
         * @param data Request Token data for which access token is fetched
         * @return required AccessTokenData, or null if the retrieval failed
         */
        Bundle getAccessToken(String callback, Bundle data) {
            Bundle accessTokenData = new Bundle();
            if (retrieveAccessToken(callback, data, accessTokenData)) {
                // A null user name counts as a failure even when the token was retrieved, because
                // the account is named after it.
                mUserName = getUserName(accessTokenData);
                if (mUserName != null) {
                    return accessTokenData;
                } else {
                    setResult(RESULT_ACCESS_TOKEN_FAILED);
                    return null;
                }
            } else {
                setResult(RESULT_ACCESS_TOKEN_FAILED);
                return null;
            }
        }

        /**
         * Does implementation specific work on ACCESS_TOKEN data.
         *
         * @param result The access tokens. Should be null if failed
         */
        void postGetAccessToken(Bundle result) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            boolean wasAdded = false;
            if (result == null) {
                Toast.makeText(
                        GenericOAuthActivity.this, getErrorMessage(RESULT_ACCESS_TOKEN_FAILED),
                        Toast.LENGTH_LONG).show();
                setResult(RESULT_ACCESS_TOKEN_FAILED);
            } else {
                String accountType = getAccountType();
                // An empty user name or a null account type leaves wasAdded false, so the flow
                // reports RESULT_FAILED_TO_ADD_ACCOUNT.
                if (!TextUtils.isEmpty(mUserName) && accountType != null) {
                    Account account = new Account(mUserName, accountType);
                    AccountManager accountManager = AccountManager.get(GenericOAuthActivity.this);
                    // addAccountExplicitly returns false when an account with this name and type
                    // already exists, so a duplicate login fails here.
                    wasAdded = accountManager.addAccountExplicitly(account,
                            null, null);
                    Bundle extras = getIntent().getExtras();
                    // The intent may carry no extras, in which case there is no authenticator
                    // response to notify.
                    if (wasAdded) {
                        //Add the access token data as userdata
                        for (String key : result.keySet()) {
                            // Every value is read with getString, so a non-String entry is stored
                            // as null.
                            accountManager.setUserData(
                                    account, key, result.getString(key));
                        }
                        // Notify the caller of success
                        final Bundle bundle = new Bundle();
                        bundle.putString(AccountManager.KEY_ACCOUNT_NAME,
                                mUserName);
                        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
                                accountType);
                        AccountAuthenticatorResponse response = extras == null ? null
                                : extras.<AccountAuthenticatorResponse>getParcelable(
                                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                        if (response != null) {
                            // The response is present only when the activity was started through
                            // AccountManager; a plain caller relies on setResult.
                            response.onResult(bundle);
                        }
                        // Notify the activity caller of success
                        setResult(RESULT_OK);
                    }
                }
                // Covers both a rejected add and a skipped add (empty name or null type).
                if (!wasAdded) {
                    Toast.makeText(GenericOAuthActivity.this,
                            getErrorMessage(RESULT_FAILED_TO_ADD_ACCOUNT), Toast.LENGTH_LONG)
                            .show();
                    setResult(RESULT_FAILED_TO_ADD_ACCOUNT);
                }
            }
            // Reached on every path, success or failure, once the access token task finishes.
            finish();
        }

        @Override
        protected void onPreExecute() {
            preGetAccessToken();
        }

        @Override
        protected Bundle doInBackground(Pair<String, Bundle>... params) {
            // Only the first pair is used; onWebFlowComplete always passes exactly one.
            return getAccessToken(params[0].first, params[0].second);
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // As with the request token task, this skips the null mDialog case and results that
            // arrive after the user canceled.
            if (!isFinishing()) {
                postGetAccessToken(result);
            }
        }
    }

    /**
     * Creates the WebView used for the web flow and loads the given url in it.
     *
     * @param tokenBundle which has the details which is fetched during requestToken
     * @param authUrl the url to load
     * @return the WebView showing the web flow
     */
    protected WebView getOAuthWebView(final Bundle tokenBundle, String authUrl) {
        WebView oAuthWebView = new WebView(this);
        oAuthWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        oAuthWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner is shown for each page load while the web flow dialog is attached.
                if (mLoadingSpinner != null && mLoadingSpinnerDetached == false) {
                    mLoadingSpinner.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mLoadingSpinner != null && mLoadingSpinnerDetached == false) {
                    mLoadingSpinner.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // The final URL is not loaded; it is handed over whole as the callback from which
                // the verifier is read.
                boolean isFinalUrl = isFinalUrl(url);
                if (isFinalUrl) {
                    onWebFlowComplete(url, tokenBundle);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView load every resource itself.
                return null;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (mLoadingSpinner != null && mLoadingSpinnerDetached == false) {
                    mLoadingSpinner.dismiss();
                }
                // Any load error, including one for a subresource, ends the whole flow with
                // RESULT_WEB_FLOW_FAILED.
                GenericOAuthActivity.this.setResult(RESULT_WEB_FLOW_FAILED, new Intent());

                Toast.makeText(GenericOAuthActivity.this, getErrorMessage(RESULT_WEB_FLOW_FAILED),
                        Toast.LENGTH_LONG).show();

                GenericOAuthActivity.this.finish();
            }

        });
        WebSettings webSettings = oAuthWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Makes the WebView honor the page's viewport meta tag instead of a fixed desktop width.
        webSettings.setUseWideViewPort(true);

        oAuthWebView.loadUrl(authUrl);

        return oAuthWebView;
    }

    /**
     * Get the Authenticator type to be set for the cloud account.
     *
     * @return the accountType as a string
     */
    public abstract String getAccountType();

    /**
     * Gives out the error message to be displayed when an error occurs.
     * Implementation classes should override this method.
     *
     * @param msgId message id to fetch the error string
     * @return the string with corresponding msgId
     */
    public abstract String getErrorMessage(int msgId);

    /**
     * Fetches the title to be shown on loading a webview.
     *
     * @return the webflow title as String
     */
    public abstract String getWebFlowProgressTitle();

    /**
     * Returns if the {@link WebView} page loading is the last page needed.
     * @param url url of page being loaded currently.
     * @return true if the page being loaded is final url of the authentication flow.
     */
    protected abstract boolean isFinalUrl(String url);

    /**
     * Returns if the request token was retrieved successfully.
     * @param reqTokenData bundle, reqToken info should be added to this bundle
     * @return retrieval success flag as {@link Boolean}.
     */
    protected abstract boolean retrieveRequestToken(Bundle reqTokenData);

    /**
     * Retrieve an access token from the supplied callback url and a request token
     * object.
     * @param callback callback url obtained after the user allows the application to use the
     * available resources.
     * @param reqTokenData request token data obtained by using the retrieved request token.
     * @param accessTokenData bundle, accesstoken info should be added to this bundle.
     * @return true if the access token was retrieved successfully.
     */
    protected abstract boolean retrieveAccessToken(String callback, Bundle reqTokenData,
            Bundle accessTokenData);

    /**
     * Returns an URL which should be shown in webview during authentication flow.
     * @param reqToken, Bundle containing details of the request token
     * @return Webview URL
     */
    protected abstract String getWebAuthUrl(Bundle reqToken);

    /**
     * Retrieves user details using the access token.
     *
     * @param accessTokenData Bundle which contains data related to the access token
     * @return the user name on successful requests, else return null
     */
    protected abstract String getUserName(Bundle accessTokenData);

    /**
     * Executed before the request token is retrieved. Shows a {@link Dialog} which
     * is to be shown during the retrieval of the request token.
     *
     * @param cancelListener Listener registered to the APIs {@link Dialog}
     * which controls the cancellation of the task.
     */
    protected abstract Dialog showReqTokenDialog(OnCancelListener cancelListener);

    /**
     * Executed before getAccessToken call is invoked.Shows a {@link Dialog} which
     * is to be shown during the processing of getAccessToken.
     *
     * @param cancelListener Listener registered to the APIs {@link Dialog}
     * which controls the cancellation of the task.
     */
    protected abstract Dialog showAccessTokenDialog(OnCancelListener cancelListener);

    /**
     * Only LIGHT selects the light theme; any other value, null included, falls back to dark.
     */
    private void setTheme(IThemeManager.AppTheme theme) {
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_Transparent);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_Transparent);
        }
    }
}
