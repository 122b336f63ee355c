/*
 * Resolves one cloud node into a DownloadInfo for a single download. start() submits a worker that
 * shows a prepare notification, asks Amazon Cloud Drive for the node with a temporary link, and
 * reads the local modified date from the album media store. The worker then posts the result, a
 * Pair of DownloadInfo and DownloadResultHolder, to the main-looper handler. handleActionMessage
 * dismisses the prepare notification for every message, then either passes the activity and
 * DownloadInfo to onComplete or stops the action. A stop from stop() has no payload and ends
 * quietly, while a failed lookup ends with a toast and an error notification whose intent opens
 * NotificationDialogActivity.
 */
package com.sonyericsson.album.amazon.facade.action;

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
import com.sonyericsson.album.amazon.download.ErrorMetadata;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.facade.DownloadInfo;
import com.sonyericsson.album.amazon.ui.AmazonPrepareDownloadNotificationController;
import com.sonyericsson.album.amazon.util.CloudContentUtil;
import com.sonyericsson.album.media.AlbumMediaStore;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;

public class GetNodeInfoAction extends BaseAction {
    /**
     * Marks a date that was not read from the media store. Any info still holding this value fails
     * hasValidValue.
     */
    private static final long INVALID_DATE_MODIFIED = -1;
    private final Context mContext;
    private final String mNodeId;
    private final int mNotificationId;
    private Future mFuture;
    private AmazonPrepareDownloadNotificationController mNotificationController;

    public GetNodeInfoAction(@NonNull ActionCallback callback, @NonNull Activity activity, String nodeId) {
        super(callback, activity);
        mContext = mActivity.getApplicationContext();
        mNodeId = nodeId;
        // Derived from the time of construction. The same id is given to the notification
        // controller and to the error dialog's intent.
        mNotificationId = new Date().hashCode();
        mNotificationController = new AmazonPrepareDownloadNotificationController(mContext, mNotificationId);
    }

    @Override
    protected void handleActionMessage(Message msg) {
        // This is an unchecked cast. Worker messages carry the Pair, while the message sent by
        // stop() has a null obj.
        Pair<DownloadInfo, DownloadResultHolder> downloadInfo = (Pair<DownloadInfo, DownloadResultHolder>) msg.obj;
        // The prepare notification is cancelled before any outcome is handled.
        dismissNotification();
        switch (msg.what) {
            case ACTION_MESSAGE_COMPLETE:
                // Only SUCCESS results are posted with this code, and their DownloadInfo has
                // already passed hasValidValue.
                mCallback.onComplete(mActivity, downloadInfo.first);
                break;
            case ACTION_MESSAGE_STOP:
                // A stop requested through stop() carries no result
                if (downloadInfo == null) {
                    doStop(ErrorMetadata.ErrorReason.NONE);
                    break;
                }
                DownloadResultHolder resultHolder = downloadInfo.second;
                // A failed or cancelled lookup passes on its error reason, so doStop shows the
                // failure toast unless that reason is NONE.
                doStop(resultHolder.getDownloadError());
                break;
        }
    }

    private void dismissNotification() {
        Logger.d("dismissNotification() call");
        mNotificationController.notifyCancel();
    }

    @Override
    public void start() {
        Logger.d("start()");
        doAction();
    }

    private void doAction() {
        mFuture = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, so the network call and the media store query stay
                // off the main thread.
                showPrepareNotification();
                Pair<DownloadInfo, DownloadResultHolder> downloadInfo = getNodeInfo();
                // If doStop interrupted this worker, the action has already reported the cancel,
                // so nothing more is posted.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                final DownloadResultHolder result = downloadInfo.second;
                // FAIL and CANCEL both end through the stop path and carry their error reason;
                // SUCCESS goes to completion.
                switch (result.getResult()) {
                    case FAIL:
                    case CANCEL:
                        sendMessage(ACTION_MESSAGE_STOP, 0, 0, downloadInfo);
                        break;
                    case SUCCESS:
                        sendMessage(ACTION_MESSAGE_COMPLETE, 0, 0, downloadInfo);
                        break;
                }
            }
        });
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        // Posted with no payload, so the handler can tell a user stop from a failed lookup and end
        // without a toast.
        sendMessage(ACTION_MESSAGE_STOP);
    }

    private void doStop(ErrorMetadata.ErrorReason errorReason) {
        // cancel(true) interrupts the worker if it is still running. If the worker has already
        // finished, the cancel has no effect.
        if (mFuture != null && !mFuture.isCancelled()) {
            mFuture.cancel(true);
            mFuture = null;
        }
        // NONE comes only from a payload-free stop, so a user stop closes silently. Any other
        // reason shows a toast and an error notification before onCancel.
        if (errorReason != ErrorMetadata.ErrorReason.NONE) {
            Toast.makeText(mContext,
                    R.string.album_toast_amazon_download_failed_txt,
                    Toast.LENGTH_SHORT).show();
            showErrorNotification(errorReason);
        }
        mCallback.onCancel();
    }

    private Pair<DownloadInfo, DownloadResultHolder> getNodeInfo() {
        AmazonCloudDrive cloudDrive = AmazonCloudDriveClientHolder.get(mContext);
        try {
            GetNodeRequest getNodeRequestRequest = new GetNodeRequest(mNodeId);
            // Asks for a temporary link in the response; that link is parsed into the download
            // URI.
            getNodeRequestRequest.setTempLink(true);
            GetNodeResponse node = cloudDrive.getNode(getNodeRequestRequest);
            Uri uri = node.getTempLink() != null ? Uri.parse(node.getTempLink()) : null;
            String fileName = CloudContentUtil.getFileName(mContext, mNodeId);
            // A missing file name, a missing link, or a node status other than AVAILABLE is
            // reported as FILE_NOT_FOUND, with no DownloadInfo.
            if (fileName == null || uri == null || !"AVAILABLE".equals(node.getStatus())) {
                return Pair.create(null, (new DownloadResultHolder(DownloadResultHolder.DownloadResult.FAIL, null,
                        ErrorMetadata.ErrorReason.FILE_NOT_FOUND)));
            }
            //The download location is specified.
            final File directory = CloudContentUtil.getParentDirectory(cloudDrive, node, "Album download", new LinkedHashMap<>());
            long dateModified = INVALID_DATE_MODIFIED;
            Uri cloudMediaUri = AlbumMediaStore.CloudMedias.getContentUri(mContext, mNodeId);
            // try-with-resources closes the cursor. With no matching row, the date stays at
            // INVALID_DATE_MODIFIED.
            try (Cursor cursor = mContext.getContentResolver().query(cloudMediaUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("media_date_modified");
                    dateModified = cursor.getLong(index);
                }
            }
            DownloadInfo info = new DownloadInfo(uri, fileName, mNodeId, directory, dateModified);
            if (hasValidValue(info)) {
                return Pair.create(info, new DownloadResultHolder(DownloadResultHolder.DownloadResult.SUCCESS, null,
                        ErrorMetadata.ErrorReason.NONE));
            }
            // An info with any missing part, such as a date left at -1, is returned with a GENERIC
            // failure, so the error dialog falls to the general case.
            return Pair.create(info, new DownloadResultHolder(DownloadResultHolder.DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.GENERIC));
        } catch (InterruptedException exception) {
            // An interrupt comes from doStop, which has already ended the action. The interrupt
            // flag is restored so that the worker sends no further result.
            Thread.currentThread().interrupt();
            return Pair.create(null, new DownloadResultHolder(DownloadResultHolder.DownloadResult.CANCEL, null,
                    ErrorMetadata.ErrorReason.GENERIC));
        } catch (CloudDriveException cloudDriveException) {
            // Cloud Drive failures are turned into a result holder by DownloadResultHolder. Its
            // error reason later chooses the dialog type.
            return Pair.create(null, DownloadResultHolder.toDownloadResult(cloudDriveException));
        }
    }

    private boolean hasValidValue(DownloadInfo info) {
        return info != null
                && info.getUri() != null
                && info.getDownloadFileName() != null
                && info.getCloudId() != null
                && info.getDirectory() != null
                && info.getDateModified() != INVALID_DATE_MODIFIED;
    }

    private void showErrorNotification(ErrorMetadata.ErrorReason errorReason) {
        Logger.d("showErrorNotification() call");
        // The file name is looked up again here, on the main thread, because a failed lookup may
        // have returned no DownloadInfo.
        String fileName = CloudContentUtil.getFileName(mContext, mNodeId);
        PendingIntent intent = createIntentForError(errorReason);
        mNotificationController.notifyError(fileName, intent);
    }

    private void showPrepareNotification() {
        Logger.d("showPrepareNotification() call");
        mNotificationController.notifyPrepare();
    }

    private PendingIntent createIntentForError(ErrorMetadata.ErrorReason errorReason) {
        DownloadResult downloadResult = createDownloadResult(errorReason);
        return NotificationDialogActivity.createIntent(mContext, downloadResult, mNotificationId);
    }

    private DownloadResult createDownloadResult(ErrorMetadata.ErrorReason errorReason) {
        DownloadResult.DownloadDialogType downloadDialogType;
        // Chooses the dialog shown when the error notification is tapped. For example, TIMEOUT and
        // SERVER_CONNECT_ERROR both give SINGLE_DOWNLOAD_GENERAL_LATER_ERROR, and GENERIC falls to
        // the default general error.
        switch (errorReason) {
            case FILE_NOT_FOUND:
                downloadDialogType = DownloadResult.DownloadDialogType.SINGLE_DOWNLOAD_FILE_NOT_EXIST_ERROR;
                break;
            case ACCOUNT_ERROR:
                downloadDialogType = DownloadResult.DownloadDialogType.SINGLE_DOWNLOAD_ACCOUNT_ERROR;
                break;
            case SERVER_CONNECT_ERROR:
            case TIMEOUT:
                downloadDialogType = DownloadResult.DownloadDialogType.SINGLE_DOWNLOAD_GENERAL_LATER_ERROR;
                break;
            case SERVER_ERROR:
                downloadDialogType = DownloadResult.DownloadDialogType.DOWNLOAD_SERVER_ERROR;
                break;
            default:
                downloadDialogType = DownloadResult.DownloadDialogType.SINGLE_DOWNLOAD_GENERAL_ERROR;
                break;
        }
        return new DownloadResult(downloadDialogType, 0L, 0L, 0L);
    }
}
