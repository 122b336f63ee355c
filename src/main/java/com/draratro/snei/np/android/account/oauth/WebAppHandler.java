package com.draratro.snei.np.android.account.oauth;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Decides what the sign-in web view does with each URL: pages of the sign-in site load in place,
 * the redirect target ends the flow, and any other URL is outbound.
 */
public abstract class WebAppHandler {

    private final Uri mRedirectUri;

    /**
     * @param redirectUri where the sign-in site sends the browser when it is done
     */
    protected WebAppHandler(Uri redirectUri) {
        mRedirectUri = redirectUri;
    }

    /**
     * @param url a URL
     * @return whether the URL may load in the web view: an http(s) URL that is not the redirect
     */
    public boolean validateUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && !isRedirect(uri);
    }

    /**
     * @param view the web view
     * @param url the URL about to load
     * @return true when this handler took the URL (redirect or outbound), false to let it load
     */
    public boolean dispatchShouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (isRedirect(uri)) {
            onRedirect(view, uri);
            return true;
        }
        if (!validateUrl(url)) {
            return onOutboundUri(view, uri);
        }
        return false;
    }

    private boolean isRedirect(Uri uri) {
        return mRedirectUri != null
                && mRedirectUri.getScheme() != null && mRedirectUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && equalsOrNull(mRedirectUri.getAuthority(), uri.getAuthority())
                && equalsOrNull(mRedirectUri.getPath(), uri.getPath());
    }

    private static boolean equalsOrNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @param view the web view
     * @param uri a URL outside the sign-in site
     * @return whether it was handled (e.g. opened elsewhere)
     */
    protected abstract boolean onOutboundUri(WebView view, Uri uri);

    /**
     * @param view the web view
     * @param uri the redirect URL with the sign-in's result
     */
    protected abstract void onRedirect(WebView view, Uri uri);
}
