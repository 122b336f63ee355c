/*
 * Forwards service commands and network changes to a DownloadStateHandler. onCreate registers this
 * object with the AmazonConnectivityHandler and onDestroy unregisters it, so connectivity
 * callbacks arrive only between those two calls. Explicit commands pass true to pause and resume,
 * while connectivity changes pass false.
 */
package com.sonyericsson.album.amazon.download;

import android.app.Service;
import android.content.Context;

import com.sonyericsson.album.amazon.util.AmazonConnectivityHandler;

/**
 * Download manager for downloading from Cloud.
 */
class CloudContentDownloader implements AmazonConnectivityHandler.AmazonConnectivityListener {

    private final AmazonConnectivityHandler mAmazonConnectivityHandler;
    private final Context mContext;
    private final DownloadStateHandler mDownloadStateHandler;

    CloudContentDownloader(Service service) {
        mContext = service.getApplicationContext();
        mAmazonConnectivityHandler = AmazonConnectivityHandler.getInstance(mContext);
        mDownloadStateHandler = DownloadStateHandler.getInstance(service);
    }

    void cancelDownload() {
        mDownloadStateHandler.cancel();
    }

    void checkDownloadState(OnDownloadStateResultListener resultListener) {
        mDownloadStateHandler.checkDownloadState(resultListener);
    }

    boolean isDownloadTaskRunning() {
        return mDownloadStateHandler.isDownloadTaskRunning();
    }

    @Override
    public void onChanged(AmazonConnectivityHandler.AmazonConnectivityState amazonConnectivityState) {
        // Only NETWORK_ENABLED resumes; any other state pauses the download and passes that state
        // along.
        if (amazonConnectivityState
                == AmazonConnectivityHandler.AmazonConnectivityState.NETWORK_ENABLED) {
            mDownloadStateHandler.resume(false);
        } else {
            mDownloadStateHandler.pause(false, amazonConnectivityState);
        }
    }

    void onCreate() {
        mAmazonConnectivityHandler.register(this);
    }

    void onDestroy() {
        mAmazonConnectivityHandler.unregister();
    }

    void pauseDownload() {
        // A commanded pause passes NETWORK_ENABLED as the state. This sets it apart from
        // connectivity pauses, which pass the actual network state.
        mDownloadStateHandler.pause(true,
                AmazonConnectivityHandler.AmazonConnectivityState.NETWORK_ENABLED);
    }

    void restartDownload() {
        mDownloadStateHandler.restart();
    }

    void resumeDownload() {
        mDownloadStateHandler.resume(true);
    }

    void startDownload() {
        mDownloadStateHandler.start();
    }
}
