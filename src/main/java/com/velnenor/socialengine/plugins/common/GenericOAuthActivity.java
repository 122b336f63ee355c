package com.velnenor.socialengine.plugins.common;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Set;

/**
 * This class can be subclassed and used for OAuth web flows. When the flow succeeds an
 * account is added. The subclass implements the abstract methods.
 */
public abstract class GenericOAuthActivity extends AccountAuthenticatorActivity {

    /**
     * Codes passed to setResult and getErrorMessage. They start at 1, so none equals RESULT_OK
     * (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_UNKNOWN_ERROR = 1;
    public static final int RESULT_REQ_TOKEN_FAILED = 2;
    public static final int RESULT_WEB_FLOW_FAILED = 3;
    public static final int RESULT_ACCESS_TOKEN_FAILED = 4;
    public static final int RESULT_NULL_REQ_TOKEN_DIALOG = 5;
    public static final int RESULT_NULL_ACCESS_TOKEN_DIALOG = 6;
    public static final int RESULT_NULL_AUTH_URL = 7;
    public static final int RESULT_WEB_FLOW_CANCELED = 8;
    public static final int RESULT_REQ_TOKEN_DIALOG_CANCELED = 9;
    public static final int RESULT_ACCESS_TOKEN_DIALOG_CANCELED = 10;
    public static final int RESULT_FAILED_TO_ADD_ACCOUNT = 11;

    private Dialog mDialog;
    private ProgressDialog mLoadingSpinner;
    private AsyncTask<Void, Void, Bundle> mReqTokenTask;

    /**
     * Set once the web-flow dialog leaves its window. From then on the spinner is neither shown
     * nor dismissed, and nothing in this class sets it back to false.
     */
    protected boolean mLoadingSpinnerDetached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result until a step sets a specific code, so leaving early reports a cancel.
        setResult(RESULT_CANCELED);
        mLoadingSpinner = new ProgressDialog(this);
        mLoadingSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingSpinner.setMessage(getWebFlowProgressTitle());

        // Starts the chain: request-token task, then the web-flow dialog, then the access-token
        // task. Each step is started from the previous step's UI-thread callback. This also runs
        // when the activity is recreated with savedInstanceState.
        AsyncTask<Void, Void, Bundle> reqTokenTask = getReqTokenTask();
        mReqTokenTask = reqTokenTask;
        reqTokenTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Once the web-flow dialog has detached, the spinner is left alone here.
        if (mLoadingSpinner != null & !mLoadingSpinnerDetached) {
            mLoadingSpinner.dismiss();
        }

        // Cancelling also runs the web-flow dialog's cancel listener, which calls setResult and
        // finish again.
        if (mDialog != null) {
            mDialog.cancel();
        }

        if (mReqTokenTask != null) {
            mReqTokenTask.cancel(false);
        }

        super.onDestroy();
    }

    /**
     * Called on the UI thread from shouldOverrideUrlLoading. It hands the final URL and the
     * request-token data to the access-token task.
     */
    private void onWebFlowComplete(String url, Bundle reqTokenData) {
        AsyncTask<Pair<String, Bundle>, Void, Bundle> accessTokenTask = getAccessTokenTask();
        accessTokenTask.execute(Pair.create(url, reqTokenData));
    }

    /**
     * A null auth URL ends the activity with RESULT_NULL_AUTH_URL. A null WebView from an override
     * shows nothing and leaves the activity open with RESULT_CANCELED.
     */
    protected void startWebFlow(Bundle reqTokenData) {
        String authUrl = getWebAuthUrl(reqTokenData);
        if (authUrl == null) {
            setResult(RESULT_NULL_AUTH_URL);
            Toast.makeText(this, getErrorMessage(RESULT_NULL_AUTH_URL), Toast.LENGTH_LONG).show();
            finish();
        } else {
            WebView webView = getOAuthWebView(reqTokenData, authUrl);
            if (webView != null) {
                // dismiss() checks the activity-wide mLoadingSpinnerDetached flag, so after the
                // first detach any further dismiss call on this dialog is ignored.
                Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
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

                dialog.setContentView(webView);

                // Back cancels the dialog and ends the whole activity with
                // RESULT_WEB_FLOW_CANCELED.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_WEB_FLOW_CANCELED);
                        finish();
                    }
                });

                dialog.show();
                // Kept so that onDestroy can cancel it.
                mDialog = dialog;
            }
        }
    }

    /*
        The following methods are called from both the AsyncTasks and the Activity
        so they need to be thread safe!
    */

    /**
     * @return The name of the account type.
     */
    public abstract String getAccountType();

    /**
     * Called to retrieve the webflow authorization URL for the request token.
     * This is called when the web flow is started after the request token was retrieved.
     *
     * @param reqTokenData request token response.
     * @return webflow authorization URL.
     */
    protected abstract String getWebAuthUrl(Bundle reqTokenData);

    /**
     * @return boolean if the passed in url is the final one of the webflow.
     */
    protected abstract boolean isFinalUrl(String url);

    protected abstract String getUserName(Bundle accessTokenData);

    /**
     * Return the Dialog that is to be displayed when making the request
     * token call.
     *
     * @param onCancelListener Dialogs cancel listener.
     * @return Returns the Dialog or null if it failed to create it.
     */
    protected abstract Dialog showReqTokenDialog(DialogInterface.OnCancelListener onCancelListener);

    /**
     * Return the Dialog that is to be displayed when making the access
     * token call.
     *
     * @param onCancelListener Dialogs cancel listener.
     * @return Returns the Dialog or null if it failed to create it.
     */
    protected abstract Dialog showAccessTokenDialog(DialogInterface.OnCancelListener onCancelListener);

    /**
     * Call for returning the string shown on the Webflow progress dialog.
     *
     * @return String to show on progress.
     */
    public abstract String getWebFlowProgressTitle();

    /**
     * Call for returning the correct error message depending on the error code.
     *
     * @param errorCode Error reason.
     * @return Correct error message for the error code.
     */
    public abstract String getErrorMessage(int errorCode);

    /*
        The following methods can block so NEVER call from the UI thread!
     */

    /**
     * Retrieve the request token.
     * This will be called in do in background and can therefore block.
     *
     * @return true if the request token is retrieved, false otherwise.
     */
    protected abstract boolean retrieveRequestToken(Bundle reqTokenData);

    /**
     * Retrieve the access token by sending the request token and the url that
     * the web flow ended on.
     * This will be called in do in background and can therefore block.
     * Will retrieve the access token and add these to the accessTokenData Bundle.
     *
     * @param callbackUrl Final url of the webflow.
     * @param reqTokenData Request token data.
     * @param accessTokenData Bundle where to save the access tokens.
     * @return true if we successfully retrieved the access token, otherwise false.
     */
    protected abstract boolean retrieveAccessToken(String callbackUrl, Bundle reqTokenData,
                                                   Bundle accessTokenData);

    /*
        The following method may be overridden but should not need to be.
     */

    AsyncTask<Void, Void, Bundle> getReqTokenTask() {
        return new ReqTokenTask();
    }

    AsyncTask<Pair<String, Bundle>, Void, Bundle> getAccessTokenTask() {
        return new AccessTokenTask();
    }

    protected WebView getOAuthWebView(final Bundle reqTokenData, String authUrl) {

        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView fetch every resource itself.
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The spinner shows on each page start and hides on finish or error. Both stop for
                // good once the web-flow dialog has detached.
                if (mLoadingSpinner != null & !mLoadingSpinnerDetached) {
                    mLoadingSpinner.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (mLoadingSpinner != null & !mLoadingSpinnerDetached) {
                    mLoadingSpinner.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (mLoadingSpinner != null & !mLoadingSpinnerDetached) {
                    mLoadingSpinner.dismiss();
                }

                // Any reported load error ends the flow. The empty Intent is the result data.
                setResult(RESULT_WEB_FLOW_FAILED, new Intent());
                Toast.makeText(GenericOAuthActivity.this, getErrorMessage
                        (RESULT_WEB_FLOW_FAILED), Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean success = false;

                // Returning true keeps the final URL from loading and starts the access-token
                // exchange instead. Other URLs go to the default handler, which returns false so
                // the WebView loads them.
                if (isFinalUrl(url)) {
                    onWebFlowComplete(url, reqTokenData);
                    success = true;
                } else {
                    success = super.shouldOverrideUrlLoading(view, url);
                }

                return success;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webView.loadUrl(authUrl);

        return webView;
    }

    class ReqTokenTask extends AsyncTask<Void, Void, Bundle> {

        private Dialog mDialog;

        /**
         * Runs on the UI thread before doInBackground. A finishing activity gets no dialog, so the
         * null check also covers that case. cancel(false) makes AsyncTask call onCancelled instead
         * of onPostExecute.
         */
        void preGetReqToken() {
            if (!isFinishing()) {
                mDialog = showReqTokenDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        setResult(RESULT_REQ_TOKEN_DIALOG_CANCELED);
                        finish();
                    }
                });
            }

            if (mDialog == null) {
                setResult(RESULT_NULL_REQ_TOKEN_DIALOG);
                finish();
                cancel(false);
            }
        }

        /**
         * Runs on the worker thread. A false result from retrieveRequestToken discards whatever it
         * put into the Bundle and returns null.
         */
        Bundle getReqToken() {
            Bundle reqTokenData = new Bundle();
            boolean success = retrieveRequestToken(reqTokenData);
            if (!success) {
                reqTokenData = null;
            }
            return reqTokenData;
        }

        /**
         * mDialog is non-null here, because a null dialog already cancelled the task in
         * preGetReqToken. Null data ends the activity with RESULT_REQ_TOKEN_FAILED.
         */
        void postGetReqToken(Bundle reqTokenData) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (reqTokenData != null) {
                startWebFlow(reqTokenData);
            } else {
                setResult(RESULT_REQ_TOKEN_FAILED);

                Toast.makeText(GenericOAuthActivity.this, getErrorMessage
                        (RESULT_REQ_TOKEN_FAILED), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            preGetReqToken();
        }

        @Override
        protected Bundle doInBackground(Void... voids) {
            return getReqToken();
        }

        @Override
        protected void onPostExecute(Bundle reqTokenData) {
            // Skips the UI step if the activity started finishing during the fetch, e.g. after the
            // dialog was cancelled.
            if (!isFinishing()) {
                postGetReqToken(reqTokenData);
            }
        }

    }

    class AccessTokenTask extends AsyncTask<Pair<String, Bundle>, Void, Bundle> {

        private Dialog mDialog;
        private String mUserName;

        void preGetAccessToken() {
            if (!isFinishing()) {
                mDialog = showAccessTokenDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        setResult(RESULT_ACCESS_TOKEN_DIALOG_CANCELED);
                        finish();
                    }
                });
            }

            if (mDialog == null) {
                setResult(RESULT_NULL_ACCESS_TOKEN_DIALOG);
                finish();
                cancel(false);
            }
        }

        /**
         * Runs on the worker thread. A null user name counts as failure even when the token call
         * succeeded. mUserName is read later in postGetAccessToken; AsyncTask runs doInBackground
         * before onPostExecute, so the value is visible there.
         */
        Bundle getAccessToken(String callbackUrl, Bundle reqTokenData) {

            Bundle accessTokenData = new Bundle();
            boolean success = retrieveAccessToken(callbackUrl, reqTokenData, accessTokenData);
            if (success) {
                // We need the username for the account.
                mUserName = getUserName(accessTokenData);
                if (mUserName == null) {
                    setResult(RESULT_ACCESS_TOKEN_FAILED);
                    accessTokenData = null;
                }
            } else {
                setResult(RESULT_ACCESS_TOKEN_FAILED);
                accessTokenData = null;
            }
            return accessTokenData;
        }

        /**
         * Every path ends in finish(). RESULT_OK is set when the account was added.
         */
        void postGetAccessToken(Bundle accessTokens) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (accessTokens == null) {
                Toast.makeText(GenericOAuthActivity.this,
                        getErrorMessage(RESULT_ACCESS_TOKEN_FAILED),
                        Toast.LENGTH_LONG).show();
                setResult(RESULT_ACCESS_TOKEN_FAILED);
            } else {
                boolean successAddingAccount = false;
                // An empty name or a null account type skips adding and falls through to
                // RESULT_FAILED_TO_ADD_ACCOUNT.
                if (!TextUtils.isEmpty(mUserName)) {
                    String accountType = getAccountType();
                    if (accountType != null) {
                        Account account = new Account(mUserName, accountType);
                        AccountManager am = AccountManager.get(GenericOAuthActivity.this);
                        // addAccountExplicitly returns false when the account already exists or
                        // cannot be added. That also leads to RESULT_FAILED_TO_ADD_ACCOUNT.
                        successAddingAccount = am.addAccountExplicitly(account, null, null);

                        if (successAddingAccount) {
                            Bundle extras = getIntent().getExtras();

                            Set<String> userDataKeySet = accessTokens.keySet();

                            for (String key : userDataKeySet) {
                                // Every key of the access-token Bundle becomes user data.
                                // getString yields null for values that are not Strings.
                                am.setUserData(account, key, accessTokens.getString(key));
                            }
                            setResult(RESULT_OK);

                            // The response is there only when the account manager started this.
                            if (extras != null) {
                                if (extras.getParcelable(
                                        AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE) != null) {
                                    AccountAuthenticatorResponse
                                            accountAuthenticatorResponse =
                                            extras.getParcelable(
                                                    AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                                    Bundle result = new Bundle();
                                    result.putString(AccountManager.KEY_ACCOUNT_NAME, mUserName);
                                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                    accountAuthenticatorResponse.onResult(result);
                                }
                            }
                        }
                    }
                }
                if (!successAddingAccount) {
                    Toast.makeText(GenericOAuthActivity.this,
                            getErrorMessage(RESULT_FAILED_TO_ADD_ACCOUNT),
                            Toast.LENGTH_LONG).show();
                    setResult(RESULT_FAILED_TO_ADD_ACCOUNT);
                }
            }

            finish();
        }

        @Override
        protected void onPreExecute() {
            preGetAccessToken();
        }

        @Override
        protected Bundle doInBackground(Pair<String, Bundle>... params) {
            // Only the first Pair is read. onWebFlowComplete always passes exactly one.
            String callbackUrl = params[0].first;
            Bundle reqTokenData = params[0].second;
            return getAccessToken(callbackUrl, reqTokenData);
        }

        @Override
        protected void onPostExecute(Bundle accessTokens) {
            // As in ReqTokenTask, a finishing activity skips the UI step.
            if (!isFinishing()) {
                postGetAccessToken(accessTokens);
            }
        }

    }

}
