/*
 * Shows the Amazon Drive storage-management web page once an endpoint and access token are
 * delivered to onLoadEndpointSucceeded, and shows an error dialog when onLoadEndpointFailed is
 * called. onCreate reads the introduction flag from the launching intent and sets an OK result up
 * front. The failure path picks the dialog text by error code. Dismissing the dialog may sign out
 * and change the result to RESULT_CANCELED before finishing. The flag is shared by onCreate, the
 * failure switch and the dialog listener.
 */
package com.sonyericsson.album.amazon.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.webkit.WebView;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.amazon.util.GetAmazonDriveUrlTask;

/**
 * Displays a storage page for Amazon Drive.
 */
public class AmazonDriveStoragePageActivity extends AmazonWebViewBaseActivity {

    /** Boolean extra flagging that the drive introduction is displayed. */
    public static final String EXTRA_IS_DISPLAY_INTRODUCTION = AmazonDriveStoragePageActivity.class
            .getName() + "extra.IS_DISPLAY_INTRODUCTION";

    /**
     * Starts as true, but onCreate replaces it with the extra, which falls back to false when
     * absent. So true survives only when getIntent returns null.
     */
    private boolean mIsDisplayIntroduction = true;

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.WHITE);
        // get flag from extra.
        final Intent intent = getIntent();
        if (intent != null) {
            // A launching intent without this extra yields false, so the dialog listener will not
            // sign out.
            mIsDisplayIntroduction = intent.getBooleanExtra(EXTRA_IS_DISPLAY_INTRODUCTION, false);
        }
        // initial result is OK.
        setResult(Activity.RESULT_OK);
    }

    @Override
    void onLoadEndpointFailed(GetAmazonDriveUrlTask.ErrorCode errorCode) {
        @StringRes
        int title = R.string.album_dialog_title_error_network_txt;
        @StringRes
        int message = R.string.album_dialog_body_error_could_not_connect_server_txt;

        // NETWORK_ERROR keeps the default network texts but clears the flag, so dismissing the
        // dialog only finishes the activity. SIGNIN_ERROR swaps in the sign-in texts and leaves
        // the flag alone. Any other code keeps both the defaults and the flag.
        switch (errorCode) {
            case NETWORK_ERROR:
                mIsDisplayIntroduction = false;
                break;
            case SIGNIN_ERROR:
                title = R.string.album_dialog_title_signin_error_txt;
                message = R.string.album_dialog_body_upload_account_error_txt;
                break;
            default:
                break;
        }

        AmazonDialogHelper.showAmazonAccountErrorDialog(this, title, message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Example: launched with the extra set to true and failing with
                        // SIGNIN_ERROR, dismissal signs out and returns RESULT_CANCELED. With
                        // NETWORK_ERROR the flag was cleared, so the activity finishes with the
                        // RESULT_OK set in onCreate.
                        if (mIsDisplayIntroduction) {
                            // Sign out when the introduction was displayed.
                            signOut();
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
    }

    @Override
    void onLoadEndpointSucceeded(final @NonNull String baseUrl, final @NonNull String accessToken) {
        final Uri.Builder builder = Uri.EMPTY.buildUpon();
        builder.scheme("https");
        builder.authority(baseUrl);
        builder.appendEncodedPath("clouddrive/managestoragev2");
        builder.appendQueryParameter("mgh", "1");
        builder.appendQueryParameter("planReason", "UP_SONYALBUMS");
        builder.appendQueryParameter("hide_nav", "1");
        builder.appendQueryParameter("access_token", accessToken);
        mWebView.loadUrl(builder.toString());
    }

    /**
     * No extra work is needed after the storage page has loaded.
     */
    @Override
    void onPageLoadFinished(final WebView view) {
        // nop
    }
}
