/*
 * Resolves one cloud node into a DownloadInfo on a background executor. The worker shows a
 * preparing notification and asks the cloud drive for the node with a temporary link. It then
 * reads the file name, target directory and modified date, and posts the outcome as a message.
 * handleActionMessage clears the notification and then either hands the DownloadInfo to the
 * callback or runs doStop. doStop cancels the worker, reports any error by toast and error
 * notification, and calls onCancel; stop() reaches the same doStop path by posting the failure
 * message with no payload.
 */
package com.sonyericsson.album.amazon.download.facade.action;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.widget.Toast;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetNodeResponse;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.dialog.DownloadResult;
import com.sonyericsson.album.amazon.dialog.NotificationDialogActivity;
import com.sonyericsson.album.amazon.download.DownloadResultHolder;
import com.sonyericsson.album.amazon.download.ErrorMetadata.ErrorReason;
import com.sonyericsson.album.amazon.download.facade.ActionCallback;
import com.sonyericsson.album.amazon.download.facade.DownloadInfo;
import com.sonyericsson.album.amazon.ui.AmazonPrepareDownloadNotificationController;
import com.sonyericsson.album.amazon.util.CloudContentUtil;
import com.sonyericsson.album.media.AlbumMediaStore;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;

/**
 * Action for get download info.
 *
 */
public class GetNodeInfoAction extends BaseAction {
    /**
     * Sentinel for a modified date that could not be read; hasValidValue rejects any DownloadInfo
     * carrying it.
     */
    private static final long INVALID_DATE_MODIFIED = -1L;

    private final String mNodeId;

    /**
     * Field initializers run after super(callback, activity) returns, so mActivity is read as the
     * base constructor left it.
     */
    private final Context mContext = mActivity.getApplicationContext();

    /**
     * Handle of the running worker; doStop cancels it with interruption and then clears it.
     */
    private Future mFuture;

    private final int mNotificationId;

    private AmazonPrepareDownloadNotificationController mNotificationController;

    /**
     * Create new GetNodeInfoAction
     *
     * @param callback ActionCallback object
     * @param activity Activity object
     * @param nodeId cloud node id
     */
    public GetNodeInfoAction(@NonNull ActionCallback callback, @NonNull Activity activity, String nodeId) {
        super(callback, activity);
        mNodeId = nodeId;
        // Hash of the current time in milliseconds; the same id is given to the notification
        // controller and to the error dialog intent, tying both to this action.
        mNotificationId = new Date().hashCode();
        mNotificationController = new AmazonPrepareDownloadNotificationController(mContext, mNotificationId);
    }

    @Override
    public void start() {
        Logger.d("start()");
        doAction();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        sendMessage(1);
    }

    @Override
    protected void handleActionMessage(Message msg) {
        @SuppressWarnings("unchecked")
        Pair<DownloadInfo, DownloadResultHolder> nodeInfo = (Pair<DownloadInfo, DownloadResultHolder>) msg.obj;
        // Cleared before dispatch so the preparing notification goes away on success and on
        // failure alike; on failure doStop may then post an error notification.
        dismissNotification();
        switch (msg.what) {
            case 0:
                mCallback.onComplete(mActivity, nodeInfo.first);
                break;
            case 1:
                // stop() sends this message without a result
                doStop(nodeInfo != null ? nodeInfo.second.getDownloadError() : ErrorReason.NONE);
                break;
            default:
                break;
        }
    }

    private void doAction() {
        mFuture = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                showPrepareNotification();
                Pair<DownloadInfo, DownloadResultHolder> pair = getNodeInfo();
                DownloadResultHolder result = pair.second;
                // SUCCESS posts what 0 with the pair; FAIL and CANCEL post what 1, so
                // handleActionMessage routes them to doStop with the pair's error reason.
                switch (result.getResult()) {
                    case SUCCESS:
                        sendMessage(0, 0, 0, pair);
                        break;
                    case FAIL:
                    case CANCEL:
                        // An interrupted worker posts nothing, since the stop that interrupted it
                        // already ran doStop.
                        if (!Thread.currentThread().isInterrupted()) {
                            sendMessage(1, 0, 0, pair);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void doStop(ErrorReason error) {
        // cancel(true) interrupts the worker; the isCancelled check skips a future that is already
        // cancelled, and clearing the field makes a later doStop skip this block.
        if (mFuture != null && !mFuture.isCancelled()) {
            mFuture.cancel(true);
            mFuture = null;
        }

        // ErrorReason.NONE comes from a plain stop(), which cancels silently; any other reason
        // also gets a toast and an error notification, and onCancel runs in both cases.
        if (error != ErrorReason.NONE) {
            Toast.makeText(mContext, R.string.album_toast_amazon_download_failed_txt,
                    Toast.LENGTH_SHORT).show();
            showErrorNotification(error);
        }
        mCallback.onCancel();
    }

    private Pair<DownloadInfo, DownloadResultHolder> getNodeInfo() {
        Uri uri;
        String downloadFileName;
        File directory;
        long dateModified = INVALID_DATE_MODIFIED;

        AmazonCloudDrive drive = AmazonCloudDriveClientHolder.get(mContext);
        try {
            GetNodeRequest nodeRequest = new GetNodeRequest(mNodeId);
            // Asks for a temporary link in the response; that link becomes the download Uri.
            nodeRequest.setTempLink(true);
            GetNodeResponse getNodeResponse = drive.getNode(nodeRequest);
            uri = getNodeResponse.getTempLink() != null ? Uri.parse(getNodeResponse.getTempLink()) : null;

            downloadFileName = CloudContentUtil.getFileName(mContext, mNodeId);
            // A missing file name, a missing link, or any status other than AVAILABLE is reported
            // as FILE_NOT_FOUND with no DownloadInfo.
            if (downloadFileName == null || uri == null
                    || !"AVAILABLE".equals(getNodeResponse.getStatus())) {
                return Pair.create(null,
                        new DownloadResultHolder(DownloadResultHolder.DownloadResult.FAIL, null,
                                ErrorReason.FILE_NOT_FOUND));
            }

            // The map is passed to getParentDirectory and not read again here.
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            directory = CloudContentUtil.getParentDirectory(drive, getNodeResponse, "Album download", map);

            // date_modify
            try (Cursor c = mContext.getContentResolver()
                    .query(AlbumMediaStore.CloudMedias.getContentUri(mContext, mNodeId), null, null, null, null)) {
                // No row leaves dateModified at the sentinel, so the result below becomes FAIL
                // with GENERIC even though the node itself was found.
                if (c != null && c.moveToFirst()) {
                    dateModified = c.getLong(c.getColumnIndex("media_date_modified"));
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the isInterrupted check in doAction sees it and posts
            // nothing.
            Thread.currentThread().interrupt();
            return Pair.create(null,
                    new DownloadResultHolder(DownloadResultHolder.DownloadResult.CANCEL, null,
                            ErrorReason.GENERIC));
        } catch (CloudDriveException e) {
            // Cloud errors are mapped to a result and reason by DownloadResultHolder, and that
            // reason later picks the error dialog type in createDownloadResult.
            return Pair.create(null,
                    DownloadResultHolder.toDownloadResult(e));
        }

        DownloadInfo downloadInfo = new DownloadInfo(uri, downloadFileName, mNodeId, directory, dateModified);
        // The DownloadInfo is returned even on FAIL, but handleActionMessage only uses it on
        // success.
        return hasValidValue(downloadInfo)
                ? Pair.create(downloadInfo,
                new DownloadResultHolder(DownloadResultHolder.DownloadResult.SUCCESS, null, ErrorReason.NONE))
                : Pair.create(downloadInfo,
                new DownloadResultHolder(DownloadResultHolder.DownloadResult.FAIL, null, ErrorReason.GENERIC));

    }

    private void showPrepareNotification() {
        Logger.d("showPrepareNotification() call");
        mNotificationController.notifyPrepare();
    }

    private void dismissNotification() {
        Logger.d("dismissNotification() call");
        mNotificationController.notifyCancel();
    }

    /**
     * Requires every field to be set and a real modified date; for example, a date of -1 left by
     * an empty media query fails the check.
     */
    private boolean hasValidValue(DownloadInfo downloadInfo) {
        return downloadInfo != null
                && downloadInfo.getUri() != null
                && downloadInfo.getDownloadFileName() != null
                && downloadInfo.getCloudId() != null
                && downloadInfo.getDirectory() != null
                && downloadInfo.getDateModified() != INVALID_DATE_MODIFIED;
    }

    private void showErrorNotification(ErrorReason error) {
        Logger.d("showErrorNotification() call");
        // The name is looked up again here, so it is available even when getNodeInfo returned no
        // DownloadInfo.
        String fileName = CloudContentUtil.getFileName(mContext, mNodeId);
        mNotificationController.notifyError(fileName, createIntentForError(error));
    }

    private PendingIntent createIntentForError(ErrorReason reason) {
        return NotificationDialogActivity.createIntent(mContext, createDownloadResult(reason), mNotificationId);
    }

    /**
     * Maps the error reason to a dialog type. For example, TIMEOUT and SERVER_CONNECT_ERROR both
     * give SINGLE_DOWNLOAD_GENERAL_LATER_ERROR, while FILE_NOT_FOUND or GENERIC fall through to
     * SINGLE_DOWNLOAD_GENERAL_ERROR. The three numeric arguments are always zero here.
     */
    private DownloadResult createDownloadResult(ErrorReason reason) {
        DownloadResult.DownloadDialogType type;
        switch (reason) {
            case ACCOUNT_ERROR:
                type = DownloadResult.DownloadDialogType.SINGLE_DOWNLOAD_ACCOUNT_ERROR;
                break;
            case SERVER_ERROR:
                type = DownloadResult.DownloadDialogType.DOWNLOAD_SERVER_ERROR;
                break;
            case SERVER_CONNECT_ERROR:
            case TIMEOUT:
                type = DownloadResult.DownloadDialogType.SINGLE_DOWNLOAD_GENERAL_LATER_ERROR;
                break;
            default:
                type = DownloadResult.DownloadDialogType.SINGLE_DOWNLOAD_GENERAL_ERROR;
                break;
        }
        return new DownloadResult(type, 0L, 0L, 0L);
    }
}
