/*
 * Sends two system broadcasts to the AlbumDownloader singleton. A DownloadManager completion is
 * passed on with its download id so the download can be finalized. Device shutdown aborts the
 * running download with reason OTHER.
 */
package com.sonyericsson.album.online.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Intent broadcast receiver for downloads.
 */
public class DownloadsReceiver extends BroadcastReceiver {

    /**
     * Used when the completion broadcast carries no download id; it is passed on unchanged to
     * finalizeDownload.
     */
    private static final long INVALID_ID = -1;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            finalizeDownload(context, intent);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            abortDownload(context, DownloaderStatus.ErrorReason.OTHER);
        }
    }

    private void abortDownload(final Context context, final DownloaderStatus.ErrorReason reason) {
        AlbumDownloader downloader = AlbumDownloader.getInstance();
        // Passes the application context rather than the receiver's short-lived context.
        downloader.abort(context.getApplicationContext(), reason);
    }

    private void finalizeDownload(final Context context, final Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, INVALID_ID);
        AlbumDownloader downloader = AlbumDownloader.getInstance();
        downloader.finalizeDownload(context, id);
    }
}
