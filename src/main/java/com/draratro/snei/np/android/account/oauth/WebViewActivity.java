package com.draratro.snei.np.android.account.oauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.common.NpLog;

/**
 * This is the Activity for displaying a managed WebView for the OAuth
 * sign-in flow. The result (the redirected URI or an error reason code) is
 * reported to the library.
 */
public abstract class WebViewActivity extends Activity {
    private static final String TAG = "WebView";
    /**
     * Keys carry the canonical class name as a prefix so they do not clash with other entries in
     * the saved-state Bundle. The three suffixes must stay distinct.
     */
    private static final String KEY_WEBVIEW_STATE = WebViewActivity.class.getCanonicalName().concat(".xkm");
    private static final String KEY_REQUEST_URI = WebViewActivity.class.getCanonicalName().concat(".y8K");
    private static final String KEY_REDIRECT_URI = WebViewActivity.class.getCanonicalName().concat(".iN3");

    /** Reason code reported for internal failures. */
    private static final int REASON_UNSPECIFIED = -1895825153;

    private Uri mRequestUri = null;
    private Uri mRedirectUri = null;
    private WebView mWebView = null;
    private Bundle mPrevWebViewState = null;
    private VersaWebAppHandler mWebAppHandler = null;
    /**
     * Allows only one report per instance. Once it is true, later results and errors are dropped
     * and isOperationReady refuses to load.
     */
    private boolean mCallbackSent = false;

    /**
     * {@link android.webkit.WebViewClient}'s wrapper for registering HTTP/HTTPS
     * shouldOverrideUrlLoading callback handler to the managed
     * {@link android.webkit.WebView}. For instance, in the event of receiving a
     * response from an outbound HTTP/HTTPS url request.
     * <p/>
     */
    public static class SignInWebViewClient extends WebViewClient {
        private WebViewActivity mActivity = null;

        private void setActivity(WebViewActivity activity) {
            mActivity = activity;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            NpLog.trace(WebViewActivity.TAG, "shouldOverrideUrlLoading");
            // With no bound activity or an empty URL, the handler is skipped and the app hook
            // decides alone.
            if ((mActivity != null) && !TextUtils.isEmpty(url)) {
                final VersaWebAppHandler handler = mActivity.mWebAppHandler;
                // When the handler consumes the URL, the app hook is not consulted.
                if (handler.dispatchShouldOverrideUrlLoading(view, url)) {
                    return true;
                }
            }
            // This method is final, so handler dispatch always runs before a subclass's
            // onAppShouldOverrideUrlLoading.
            return onAppShouldOverrideUrlLoading(view, url);
        }

        /**
         * A WebViewClient's wrapper method overloading the
         * {@link android.webkit.WebViewClient#shouldOverrideUrlLoading(WebView,
         * String) shouldOverrideUrlLoading} method. Such overloading allows to
         * apply application-specific criteria to determine under what
         * conditions a {@link android.webkit.WebView} resuming the execution of
         * a url load request.
         * <p/>
         *
         * @param view an Android WebView instance.
         * @param url the URL to be loaded.
         * @return defers to the result return of
         *         {@link android.webkit.WebViewClient#shouldOverrideUrlLoading(
         *         WebView, String) shouldOverrideUrlLoading} by default.
         */
        protected boolean onAppShouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * {@link android.webkit.WebChromeClient}'s wrapper for receiving updates
     * about the progression of the managed WebView and for registering handlers
     * for setting up pop-up windows.
     */
    public static class SignInWebChromeClient extends WebChromeClient {
        // Empty implementation.
    }

    /**
     * Handles the uris loaded in the managed WebView.<br />
     * Outbound and redirect handling is delegated to WebViewActivity.
     */
    private class VersaWebAppHandler extends WebAppHandler {
        public VersaWebAppHandler(Uri redirectUri) {
            super(redirectUri);
        }

        @Override
        protected boolean onOutboundUri(WebView view, Uri uri) {
            return WebViewActivity.this.onOutboundUri(view, uri);
        }

        @Override
        protected void onRedirect(WebView view, Uri uri) {
            // Reaching the redirect target ends the flow: the full URI is reported and the
            // activity finishes.
            WebViewActivity.this.onOAuthRedirected(uri.toString());
        }
    }

    /**
     * Set up the defined members and the managed WebView.
     *
     * @param webViewId the unique ID for the managed WebView.
     * @param client an instance of a derived {@link #SignInWebViewClient}
     * @param chrome an instance of a derived {@link #SignInWebChromeClient}
     * @param context contains a bundle, else <code>null</code>.
     * @throws IllegalArgumentException if the setup is unsuccessful.
     */
    protected void setupWebView(int webViewId, SignInWebViewClient client,
            SignInWebChromeClient chrome, Bundle context) {
        final int result = initFromApplication(webViewId, client, chrome, context);
        // The only failing path is a view id that does not resolve to a WebView. That surfaces as
        // an exception rather than a reason code, so the calling onCreate must handle it.
        if (result != 0) {
            throw new IllegalArgumentException("Setup failed.");
        }
    }

    /**
     * After a call to {@link #setupWebView(int, SignInWebViewClient,
     * SignInWebChromeClient, Bundle) setupWebView}. This method initiating a
     * url load with the preloaded parameters. These parameters include:
     * <ul>
     * <li>authorization grant url string</li>
     * <li>authorization grant url redirect target</li>
     * </ul>
     */
    protected void startWebView() {
        // Does nothing after a result was reported, after a failed initFromIntent, or before
        // setupWebView.
        if (!isOperationReady()) {
            return;
        }

        // After re-creation the saved page state is restored instead of reloading the request URL.
        // Clearing it means a later call loads the URL afresh.
        if (mPrevWebViewState != null) {
            mWebView.restoreState(mPrevWebViewState);
            mPrevWebViewState = null;
        } else {
            final String urlString = mRequestUri.toString();
            boolean loaded = false;
            // A URL the handler accepts loads in place. Otherwise the outbound hook sees it first.
            if (mWebAppHandler.validateUrl(urlString)) {
                loaded = false; // app is free to load
            } else {
                loaded = onOutboundUri(mWebView, mRequestUri);
            }

            // If the hook took the initial URL, the WebView has no page, so the flow fails with
            // REASON_UNSPECIFIED. With the default onOutboundUri this happens for every initial
            // URL the handler rejects.
            if (loaded) {
                NpLog.warn(TAG, "Already handled outbound URI was not loading in WebView. uri=%s", urlString);
                onOAuthFailed(REASON_UNSPECIFIED);
            } else {
                mWebView.loadUrl(urlString);
            }
        }
    }

    /**
     * Sets the reload operation for the managed WebView.
     */
    protected void reloadWebView() {
        if (!isOperationReady()) {
            return;
        }
        mWebView.reload();
    }

    /**
     * Handles http/https request on the outbound uri. The overridden behavior
     * allows to validate different types of request in the event of being in a
     * re-directed instance.
     *
     * @param view WebView object specified by the caller.
     * @param uri an instance of Uri
     * @return if the specified uri has been handled.
     */
    protected boolean onOutboundUri(WebView view, Uri uri) {
        // By default every outbound URI counts as handled, so it never loads in the WebView.
        return true;
    }

    /**
     * Handle non-http/https request on the outbound uri. The overridden
     * behavior allows to check for a call from a web browser element while
     * within a re-directed instance.
     * <p/>
     *
     * @param view WebView object specified by the caller.
     * @param uri an instance of Uri.
     */
    protected void onUriForWebBrowser(WebView view, Uri uri) {
        // A missing browser app does not throw; startWebBrowser catches it.
        startWebBrowser(uri);
    }

    @Override
    public void finish() {
        // Any exit that has not reported yet reports USER_CANCELED. After a redirect or failure
        // the guard makes this a no-op.
        callbackErrorResultIfNeeded(ReasonCode.USER_CANCELED);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int result = 0;

        // Each step's failure reports its code and finishes, and onCreate returns before later
        // steps run.
        if ((result = initActivityState(savedInstanceState)) != 0) {
            onOAuthFailed(result);
            return;
        }

        if ((result = initFromIntent(savedInstanceState)) != 0) {
            onOAuthFailed(result);
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a re-created instance does not depend on the launch intent extras.
        if (mRequestUri != null) {
            outState.putString(KEY_REQUEST_URI, mRequestUri.toString());
        }
        if (mRedirectUri != null) {
            outState.putString(KEY_REDIRECT_URI, mRedirectUri.toString());
        }

        // The WebView's own state is nested as a Bundle under KEY_WEBVIEW_STATE and restored by
        // startWebView.
        if (mWebView != null) {
            final Bundle webViewState = new Bundle();
            mWebView.saveState(webViewState);
            outState.putBundle(KEY_WEBVIEW_STATE, webViewState);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a finishing destroy counts as cancellation. A destroy for re-creation leaves the
        // flow open for the new instance.
        if (isFinishing()) {
            callbackErrorResultIfNeeded(ReasonCode.USER_CANCELED);
        }
        super.onDestroy();
    }

    /**
     * Indicates whether the behavior of disabling screen-capture is enabled. By
     * default, this returns true.
     *
     * @return if the behavior is enabled.
     */
    protected boolean isMainScreenProtectionEnabled() {
        return true;
    }

    /**
     * Initializes the members for the activity.
     *
     * @param context contains a bundle, else <code>null</code>.
     * @return a result code. This is zero on success; otherwise non-zero on
     *         failure.
     */
    private int initActivityState(Bundle context) {
        // Reset per instance, so a re-created activity may report again.
        mCallbackSent = false;

        // hide from capturing screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( isMainScreenProtectionEnabled() ) {
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE );
            }
        }

        return 0;
    }

    /**
     * Intializes the members from the given intent.
     *
     * @param savedInstanceState saved state, else <code>null</code>.
     * @return a result code. This is zero on success; otherwise non-zero on
     *         failure.
     */
    private int initFromIntent(Bundle savedInstanceState) {
        final String requestUriString;
        final String redirectUriString;
        final Bundle savedWebViewState;

        // Saved state wins over intent extras. On re-creation the extras are not read at all.
        if (savedInstanceState != null) {
            // Re-create/Re-launch
            savedWebViewState = savedInstanceState.getBundle(KEY_WEBVIEW_STATE);
            requestUriString = savedInstanceState.getString(KEY_REQUEST_URI);
            redirectUriString = savedInstanceState.getString(KEY_REDIRECT_URI);
        } else {
            // Launch
            final Bundle intentExtras = this.getIntent().getExtras();
            if (intentExtras == null) {
                NpLog.warn(TAG, "Extras bundle is null.");
                return REASON_UNSPECIFIED;
            }
            savedWebViewState = null;
            requestUriString = intentExtras.getString("GnH");
            redirectUriString = intentExtras.getString("jYf");
        }

        // The request URI is mandatory. A null or empty value fails with REASON_UNSPECIFIED.
        if (TextUtils.isEmpty(requestUriString)) {
            NpLog.warn(TAG, "requestUriString is null.");
            return REASON_UNSPECIFIED;
        }

        mRequestUri = Uri.parse(requestUriString);
        if (mRequestUri == null) {
            NpLog.warn(TAG, "Failed to parse. requestUriString=%s", requestUriString);
            return REASON_UNSPECIFIED;
        }

        // The redirect URI is optional. If it is empty or missing, the handler is built with null.
        if (TextUtils.isEmpty(redirectUriString)) {
            mRedirectUri = null;
        } else {
            final Uri redirectUri = Uri.parse(redirectUriString);
            if (redirectUri == null) {
                NpLog.warn(TAG, "Failed to parse. redirectUriString=%s", redirectUriString);
                return REASON_UNSPECIFIED;
            }
            mRedirectUri = redirectUri;
        }

        mPrevWebViewState = savedWebViewState;

        // Built last, so the handler exists only after every check above passed.
        mWebAppHandler = new VersaWebAppHandler(mRedirectUri);
        return 0;
    }

    /**
     * Sets up the activity's members for a web view implementation from the
     * derived parent.
     *
     * @param webViewRId the unique ID for the managed WebView.
     * @param client an instance of a derived {@link #SignInWebViewClient}
     * @param chrome an instance of a derived {@link #SignInWebChromeClient}
     * @param context contains a bundle, else <code>null</code>.
     * @return a result code. This is zero on success; otherwise non-zero on failure.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private int initFromApplication(int webViewRId, SignInWebViewClient client,
            SignInWebChromeClient chrome, Bundle context) {

        final View webViewObj = findViewById(webViewRId);

        if (!(webViewObj instanceof WebView)) {
            NpLog.warn(TAG, "WebView is not found.");
            return REASON_UNSPECIFIED;
        }

        mWebView = (WebView) webViewObj;
        // A null client or chrome is replaced by the base class. The client is always bound to
        // this activity so handler dispatch works.
        if (client == null) {
            client = new SignInWebViewClient();
        }
        client.setActivity(this);
        mWebView.setWebViewClient(client);

        if (chrome == null) {
            chrome = new SignInWebChromeClient();
        }
        mWebView.setWebChromeClient(chrome);

        final WebSettings webViewSettings = mWebView.getSettings();
        // disable file and content access
        webViewSettings.setAllowFileAccess(false);
        webViewSettings.setAllowContentAccess(false);
        // File and content access stay off while JavaScript is on for the sign-in page.
        webViewSettings.setJavaScriptEnabled(true);

        // Wide viewport plus overview mode fit the page to the screen width.
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setLoadWithOverviewMode(true);

        return 0;
    }

    /**
     * Indicates whether the activity has correctly been initiated for a
     * url-load operation
     *
     * @return <code>true</code> if load can commence; otherwise
     *         <code>false</code>
     */
    private boolean isOperationReady() {
        // Conditions are checked in order, and only the first failing one is logged.
        if (mCallbackSent) {
            NpLog.warn(TAG, "mCallbackSent is true.");
        } else if (mRequestUri == null) {
            NpLog.warn(TAG, "mRequestUri is null.");
        } else if (mWebView == null) {
            NpLog.warn(TAG, "mWebView is null.");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Handles an outbound redirect request.
     *
     * @param uriString the redirected uri
     */
    private void onOAuthRedirected(String uriString) {
        final Bundle response = newAuthorizationResponse(uriString);
        // A redirect is reported before finish(). The USER_CANCELED that finish() then attempts is
        // suppressed by the guard.
        callbackResponseIfNeeded(response);
        finish();
    }

    /**
     * Handles an outbound failed request.
     *
     * @param reason integer error code
     */
    private void onOAuthFailed(int reason) {
        callbackErrorResultIfNeeded(reason);
        finish();
    }

    /**
     * Reports to the caller an error response if it hasn't been sent already.
     *
     * @param reason integer error code
     */
    private void callbackErrorResultIfNeeded(int reason) {
        if (!mCallbackSent) {
            // The flag is set before notifying, so a re-entrant call during notification cannot
            // send a second response.
            mCallbackSent = true;
            final Bundle response = newErrorResponse(reason);
            notifyServiceResponse(response);
        }
    }

    /**
     * Reports to caller the actual response if it has not been sent already.
     *
     * @param response Bundle containing the data for the response if it has not
     *            already been sent to the caller.
     */
    private void callbackResponseIfNeeded(Bundle response) {
        if (!mCallbackSent) {
            mCallbackSent = true;
            // A null response becomes a REASON_UNSPECIFIED error, so the caller always receives
            // something.
            if (response == null) {
                response = newErrorResponse(REASON_UNSPECIFIED);
            }
            notifyServiceResponse(response);
        }
    }

    /**
     * Notifies the library of a response.
     *
     * @param response bundle data from an operation response.
     */
    private void notifyServiceResponse(Bundle response) {
        final LibraryGlobal global = LibraryGlobal.getInstance();
        // If this check fails, the response is dropped. mCallbackSent is already true from the
        // caller, so it is not retried.
        if (global.hasReceiver()) {
            // A missing or zero "pD3" means success. Any non-zero value is treated as an error.
            final int reason = response.getInt("pD3", 0);
            if (reason == 0) {
                global.deliverSuccess(response);
            } else {
                global.deliverError(response);
            }
            mCallbackSent = true;
        } else {
            NpLog.warn(TAG, "LibraryGlobal is null)");
        }
    }

    /**
     * Puts a redirect uri as a string into a bundle data structure for
     * transfer to the caller.
     *
     * @param uriString the redirected uri
     * @return Bundle object containing the uri
     */
    private Bundle newAuthorizationResponse(String uriString) {
        final Bundle response = new Bundle();

        // There is no "pD3" entry, so notifyServiceResponse routes this as success.
        response.putString("MPc", uriString);

        NpLog.trace(TAG, "newAuthorizationResponse");
        return response;
    }

    /**
     * Insert the given error code into a response bundle.
     *
     * @param reason integer error code
     * @return Bundle object containing the error code
     */
    private Bundle newErrorResponse(int reason) {
        final Bundle outgoing = new Bundle();

        outgoing.putInt("pD3", reason);
        // Printed as unsigned hex, for example USER_CANCELED (-2146500607) appears as 0x800f0001.
        NpLog.trace(TAG, "newErrorResponse, reasonCode=0x%08x)", reason);
        return outgoing;
    }

    /**
     * Starts a web browser to view the given uri.
     *
     * @param uri for calling the browser to load.
     */
    private void startWebBrowser(Uri uri) {
        try {
            // ACTION_VIEW lets the system choose the app. ActivityNotFoundException, thrown when
            // none matches, is caught so the activity keeps running.
            final Intent externalIntent = new Intent(Intent.ACTION_VIEW);
            externalIntent.setData(uri);
            startActivity(externalIntent);
        } catch (ActivityNotFoundException e) {
            NpLog.warn(TAG, "%s: %s", e.getClass().getSimpleName(), e.getMessage());
        }
    }
}
