/*
 * Hosts a WebView with JavaScript enabled and, on creation, starts a background lookup for an
 * endpoint and token whose outcome goes to the subclass hooks onLoadEndpointSucceeded or
 * onLoadEndpointFailed. When the first page finishes loading, onPageLoadFinished runs and the
 * progress view is hidden one second later. Back presses walk the WebView history before leaving
 * the activity. onDestroy cancels a still-pending lookup before destroying the WebView.
 */
package com.sonyericsson.album.amazon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.settings.AmazonSettingsUtil;
import com.sonyericsson.album.amazon.util.GetAmazonDriveUrlTask;
import com.sonyericsson.album.common.download.DownloadCancelTask;
import com.sonyericsson.album.settings.BooleanValue;

abstract class AmazonWebViewBaseActivity extends AppCompatActivity {

    private static final int PROGRESS_DELAY_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    WebView mWebView;

    private GetEndpointTask mGetEndpointTask;

    private View mProgress;

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amazon_drive_web_view_base);

        mProgress = findViewById(R.id.progress);

        //noinspection AndroidLintSetJavaScriptEnabled
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoadFinished(view);
                // Detaching the client means only the first finished page calls onPageLoadFinished
                // and schedules the progress hide; later navigations do not.
                view.setWebViewClient(null);
                // The progress view stays visible for PROGRESS_DELAY_MS (1000 ms) after the page
                // finishes.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                }, PROGRESS_DELAY_MS);

            }
        });

        // The task's result comes back through GetEndpointTask.onPostExecute.
        mGetEndpointTask = new GetEndpointTask(this);
        mGetEndpointTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Cancelling and dropping a still-pending lookup keeps its result from reaching this
        // activity after it is destroyed.
        if (mGetEndpointTask != null) {
            mGetEndpointTask.cancel(true);
            mGetEndpointTask = null;
        }

        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Sets "is_logged_in" to false, clears the auto-upload-prevented flag, sends an action intent
     * to the sync service, then starts a task to cancel downloads under the given key.
     */
    protected void signOut() {
        AmazonSettings settings = new AmazonSettings(this);
        settings.set("is_logged_in", new BooleanValue(false), true);
        AmazonSettingsUtil.setAutoUploadPrevented(settings, false, true);

        startService(new Intent(this, AmazonDriveSyncService.class)
                .setAction("com.velnenor.album.amazon.intent.action.ON_SIGNED_OUT"));

        new DownloadCancelTask(getApplicationContext()).execute("com.sonyericsson.album.amazon.download");
    }

    abstract void onLoadEndpointFailed(GetAmazonDriveUrlTask.ErrorCode result);

    abstract void onLoadEndpointSucceeded(@NonNull String endpoint, @NonNull String token);

    abstract void onPageLoadFinished(WebView view);

    private class GetEndpointTask extends GetAmazonDriveUrlTask {

        private GetEndpointTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Clearing the reference first means a later onDestroy does not cancel a task that has
            // already finished.
            mGetEndpointTask = null;

            // Subclass hooks are skipped once the activity is finishing or destroyed, since they
            // may touch its views.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // A null code means success; any non-null code is passed on as the failure reason.
            if (result.code == null) {
                onLoadEndpointSucceeded(result.endpoint, result.token);
            } else {
                onLoadEndpointFailed(result.code);
            }
        }
    }

    /**
     * Colours the progress view, not the WebView.
     */
    void setBackgroundColor(int color) {
        mProgress.setBackgroundColor(color);
    }
}
