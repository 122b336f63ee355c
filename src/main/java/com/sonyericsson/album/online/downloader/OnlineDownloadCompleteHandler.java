/*
 * Finishes online downloads. On success it writes the saved date taken, rotation and rating into
 * the media store through DownloadUtil.updateMetadata, and shows a toast only if that update
 * worked. On failure it logs the reason and shows a failure toast. Toasts are posted to a Handler
 * on the main looper, so they are shown on the UI thread whichever thread runs these callbacks.
 */
package com.sonyericsson.album.online.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.download.AbstractContentDownloadCompleteHandler;
import com.sonyericsson.album.common.download.ReservedMetadata;
import com.sonyericsson.album.debug.Logger;

/**
 * The class to complete the download of the online contents.
 */
public class OnlineDownloadCompleteHandler extends AbstractContentDownloadCompleteHandler {

    /**
     * Constructor.
     *
     * @param context Context
     */
    public OnlineDownloadCompleteHandler(Context context) {
        super(context);
    }

    @Override
    protected void afterDownloadComplete(@NonNull ReservedMetadata requestInfo, long downloadId,
            String fileName, String mimeType, Uri localUri) {
        // restoreMetadata is true only if the file was scanned into the media store and exactly
        // one row matched its path; otherwise no toast appears.
        if (restoreMetadata(requestInfo, downloadId, mimeType, localUri)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.album_toast_completed_download_txt,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void afterDownloadFailed(long downloadId, String mimeType, int errorReason) {
        // The DownloadManager error reason is only logged; the user sees a generic failure toast.
        Logger.e("errorReason = " + errorReason);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, R.string.album_toast_download_failed_txt,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean restoreMetadata(ReservedMetadata requestInfo, long downloadId,
            String mimeType, Uri localUri) {
        // The local URI's path is used as the file path, both for the synchronous media scan and
        // for the row lookup by _data; updateMetadata is marked WorkerThread.
        String path = localUri.getPath();
        return DownloadUtil.
                updateMetadata(mContext, path, requestInfo.getDateTaken(),
                        requestInfo.getRotation(), requestInfo.getRating(), mimeType);
    }
}
