/*
 * Shows an Amazon Drive storage management page in the inherited web view once the base class
 * supplies an endpoint host and an access token. After each page load it injects a bundled
 * JavaScript asset into the page head and records a usage event. Page script can close the screen
 * through the "android" interface, and the back key walks web history before finishing with
 * RESULT_OK; a failed endpoint lookup signs out and finishes with RESULT_CANCELED.
 */
package com.sonyericsson.album.amazon.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.amazon.util.GetAmazonDriveUrlTask;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.idd.IddAmazonLoginBenefitEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Class for displaying AmazonDrive Benefits if user have login to AmazonDrive. It loads the
 * AmazonDrive endpoint before loading the web page.
 */
public class AmazonDriveBenefitsActivity extends AmazonWebViewBaseActivity {

    private static final String SCRIPT_FILE = "activity_amazon_drive_benefits.js";
    private static final String SCRIPT_INTERFACE = "android";

    private void finishActivity(boolean success) {
        if (success) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void injectAssetScriptFile(WebView webView) {
        try {
            String script = readAssetFile(getApplicationContext(), SCRIPT_FILE);
            // The script text goes inside a single-quoted string assigned to the innerHTML of a
            // new script element, which is appended to head and run through the javascript: URL.
            webView.loadUrl("javascript:(function(){" + "var script=document.createElement('script');"
                    + "script.type='text/javascript';" + "script.innerHTML='" + script.replaceAll("\n", " ") + "';"
                    + "var parent=document.getElementsByTagName('head').item(0);"
                    + "parent.appendChild(script)})()");
        } catch (IOException e) {
            Logger.d("Could not read asset file.", e);
        }
    }

    /**
     * Reads the asset as UTF-8 and joins lines with no separator, since readLine drops line
     * endings, so the script must not depend on line breaks. Try-with-resources closes the reader
     * even when reading fails.
     */
    private static String readAssetFile(Context context, String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(filename), Charset.forName("UTF-8")))) {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        }
    }

    private void sendIddEvent() {
        // The event records whether the AMAZON_SHOPPING dependency is available.
        IddAmazonLoginBenefitEvent.trackEvent(DependencyManager.isAvailable(getApplicationContext(),
                CommonDependency.AMAZON_SHOPPING));
    }

    @Override
    public void onBackPressed() {
        // Back moves through web history first, and only when no history is left does the activity
        // finish, with the result counted as success.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finishActivity(true);
        }
    }

    /**
     * Page script can call this as android.onCloseDialog(), because onCreate registers this
     * activity under that interface name.
     */
    @JavascriptInterface
    public void onCloseDialog() {
        finishActivity(true);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ARGB value for opaque black.
        setBackgroundColor(0xff000000);
        mWebView.addJavascriptInterface(this, SCRIPT_INTERFACE);
    }

    @Override
    void onLoadEndpointFailed(GetAmazonDriveUrlTask.ErrorCode errorCode) {
        // Shows an account error dialog; signs out and closes on confirmation.
        AmazonDialogHelper.showAmazonAccountErrorDialog(this, R.string.album_dialog_title_signin_error_txt,
                R.string.album_dialog_body_upload_account_error_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Signs out before finishing with a canceled result.
                        signOut();
                        finishActivity(false);
                    }
                });
    }

    @Override
    void onLoadEndpointSucceeded(@NonNull String endpointHost, @NonNull String accessToken) {
        Uri.Builder builder = Uri.EMPTY.buildUpon();
        builder.scheme("https");
        builder.authority(endpointHost);
        // The encoded path is appended as given, and the builder encodes the query values; the
        // result is https, the endpoint host, this path, then mgh=1 and the access token.
        builder.appendEncodedPath("clouddrive/managestoragev2/sony");
        builder.appendQueryParameter("mgh", "1");
        builder.appendQueryParameter("access_token", accessToken);
        mWebView.loadUrl(builder.toString());
    }

    @Override
    void onPageLoadFinished(WebView webView) {
        // This runs on every finished page load, so the injection and the event repeat for each
        // page opened inside the view.
        injectAssetScriptFile(webView);
        sendIddEvent();
    }

}
