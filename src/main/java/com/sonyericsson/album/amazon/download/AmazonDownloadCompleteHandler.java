/*
 * Finishes Amazon downloads reported by the base completion handler. On success,
 * afterDownloadComplete renames the temporary file to its reserved name and removes the entry from
 * DownloadManager. It then restores the modified time, scans the file into the media store, and
 * posts a completion notification and a toast. On failure, afterDownloadFailed maps the reason to
 * an ErrorMetadata and posts an error notification. Notifications go through one
 * DownloadNotificationHelper, keyed by the download id narrowed to int.
 */
package com.sonyericsson.album.amazon.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.ui.AmazonSelectDownloadNotificationController;
import com.sonyericsson.album.amazon.util.AmazonFileNameUtil;
import com.sonyericsson.album.common.download.AbstractContentDownloadCompleteHandler;
import com.sonyericsson.album.common.download.ReservedMetadata;
import com.sonyericsson.album.common.util.MediaScannerUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;

public class AmazonDownloadCompleteHandler extends AbstractContentDownloadCompleteHandler {

    private final DownloadNotificationHelper mNotificationHelper;

    public AmazonDownloadCompleteHandler(@NonNull Context context) {
        super(context);
        mNotificationHelper = new DownloadNotificationHelper(context,
                new AmazonSelectDownloadNotificationController(context));
    }

    /**
     * DownloadManager reports the reason either as one of its own ERROR_ codes or as an HTTP
     * status. Insufficient space maps to STORAGE_FULL, 403 to SERVER_CONNECT_ERROR, and 500 or 503
     * to SERVER_ERROR. Anything else, for example 404, maps to GENERIC.
     */
    private ErrorMetadata convertErrorMetadata(int errorReason) {
        ErrorMetadata errorMetadata;
        switch (errorReason) {
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                errorMetadata = new ErrorMetadata(ErrorMetadata.ErrorReason.STORAGE_FULL);
                break;

            case HttpURLConnection.HTTP_FORBIDDEN:
                errorMetadata = new ErrorMetadata(ErrorMetadata.ErrorReason.SERVER_CONNECT_ERROR);
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_UNAVAILABLE:
                errorMetadata = new ErrorMetadata(ErrorMetadata.ErrorReason.SERVER_ERROR);
                break;

            default:
                errorMetadata = new ErrorMetadata(ErrorMetadata.ErrorReason.GENERIC);
                break;
        }
        return errorMetadata;
    }

    /**
     * Progress for a single failed item with zero sizes, used in every error notification posted
     * here.
     */
    private DownloadProgressManager createFailProgress() {
        DownloadProgressManager progressManager = new DownloadProgressManager();
        progressManager.setCompletedDownloadingFileSize(0L);
        progressManager.setTotalFileSize(0L);
        progressManager.setFailedDownloadingContentsCount(1L);
        progressManager.setCompletedDownloadingContentsCount(0L);
        return progressManager;
    }

    private void notifyComplete(Uri uri, long id, String contentName) {
        // The long download id is cast to int for the notification id; ids above the int range
        // wrap around.
        mNotificationHelper.notifyComplete((int)id, contentName, uri);
    }

    private void notifyError(ErrorMetadata errorMetadata, long id, String downloadFileName) {
        mNotificationHelper.notifyError((int)id, downloadFileName, createFailProgress(),
                errorMetadata);
    }

    /**
     * Renames the downloaded file in place to fileName. If that name is already taken,
     * AmazonFileNameUtil appends a date-based suffix instead of overwriting the existing file.
     * Returns null when renameTo fails. The method is synchronized so that two completions on this
     * handler can't both find the same free name and then race for it.
     */
    private synchronized File restoreFileName(@NonNull Uri uri, @NonNull String fileName) {
        File oldFile = new File(uri.getPath());
        File parentFile = oldFile.getParentFile();
        File newFile = new File(parentFile, fileName);
        if (newFile.exists()) {
            String appendedName = AmazonFileNameUtil.appendSuffix(
                    fileName, new Date(System.currentTimeMillis()));
            newFile = new File(parentFile, appendedName);
        }
        if (oldFile.renameTo(newFile)) {
            return newFile;
        }
        Logger.e("failed rename");
        return null;
    }

    private void restoreLastModified(File file, long modifiedTimestamp) {
        // A negative timestamp skips the update, and a failure to set it is only logged.
        if (modifiedTimestamp > -1 && !file.setLastModified(modifiedTimestamp)) {
            Logger.e("Failure to set the last modified timestamp");
        }
    }

    private boolean restoreMetadata(ReservedMetadata requestInfo, long downloadId, Uri localUri) {
        String fileName = requestInfo.getFileName();
        // The rename has to happen before remove. DownloadManager.remove deletes the file at the
        // path it tracks, and once renamed the file is no longer at that path.
        File restoredFile = restoreFileName(localUri, fileName);
        mManager.remove(downloadId);
        boolean isSuccessToRestore = false;
        try {
            if (restoredFile != null) {
                restoreLastModified(restoredFile, requestInfo.getDateModified());
                Uri contentUri = MediaScannerUtil.scanFileSync(mContext.getApplicationContext(),
                        restoredFile.getPath());
                notifyComplete(contentUri, downloadId, fileName);
                isSuccessToRestore = true;
            } else {
                File oldFile = new File(localUri.getPath());
                if (oldFile.exists()) {
                    if (!oldFile.delete()) {
                        Logger.w("failed delete");
                    }
                    notifyError(new ErrorMetadata(ErrorMetadata.ErrorReason.GENERIC),
                            downloadId, fileName);
                }
            }
        } catch (SecurityException e) {
            Logger.e("failed restore");
        }

        return isSuccessToRestore;
    }

    @Override
    protected void afterDownloadComplete(@NonNull ReservedMetadata metaData, long downloadId,
            String enqueueIdentify, String downloadFileName, Uri uri) {
        if (restoreMetadata(metaData, downloadId, uri)) {
            // The toast is posted to the main looper, so it is shown from the main thread
            // whichever thread reports completion.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.album_toast_completed_download_txt),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void afterDownloadFailed(long downloadId, String downloadFileName, int errorReason) {
        Logger.e("errorReason = " + errorReason);
        notifyError(convertErrorMetadata(errorReason), downloadId, downloadFileName);
    }
}
