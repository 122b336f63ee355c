/*
 * Checks before a download that external storage has room for either all cloud content, when
 * mNodeId is null, or one node. CloudContentUtil decides first. If that throws IOException, the
 * content size plus DOWNLOAD_FREE_SPACE_BYTE_MARGIN is compared with the free space of the
 * external storage directory. When there is not enough room, a dialog shows the shortfall, and its
 * button or cancel ends with onCancel through message 1. Otherwise message 0 ends with onComplete.
 */
package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.amazon.util.CloudContentUtil;

import java.io.IOException;

/**
 * For a case is not enough storage.
 */
public class StorageFullAction extends BaseAction {

    private final Context mContext;
    /**
     * Null selects the download-all size checks, and a non-null value selects the checks for that
     * single node.
     */
    private final String mNodeId;

    /**
     * Construct constructor.
     * @param callback {@link ActionCallback}.
     * @param activity {@link Activity}.
     * @param nodeId id of node. It is {@code null} if download all content.
     * It is {@code non-null} if download single content.
     */
    public StorageFullAction(@NonNull final ActionCallback callback,
            @NonNull final Activity activity, @Nullable final String nodeId) {
        super(callback, activity);
        mContext = mActivity.getApplicationContext();
        mNodeId = nodeId;
    }

    @Override
    protected void handleActionMessage(final Message msg) {
        // Only codes 0 and 1 are acted on, and any other value is ignored.
        switch (msg.what) {
            case 0:
                complete();
                break;
            case 1:
                cancel();
                break;
            default:
                break;
        }
    }

    private void complete() {
        mCallback.onComplete(null, null);
    }

    private void cancel() {
        mCallback.onCancel();
    }

    private void doCheck() {
        // Starts as false, so the storage is treated as full unless a check succeeds.
        boolean hasStorage = false;
        try {
            hasStorage = (mNodeId == null) ? CloudContentUtil.hasDownloadFreeSpace(mContext)
                    : CloudContentUtil.hasSingleDownloadFreeSpace(mContext, mNodeId);
        } catch (IOException e) {
            Logger.e(e.getMessage());
            // For example, with 300 MB of content and 320 MB free, storage counts as enough only
            // if the margin is at most 20 MB.
            long requiredSize = (mNodeId == null
                    ? CloudContentUtil.getTotalContentCountAndSize(mActivity).second
                    : CloudContentUtil.getSingleContentSize(mContext, mNodeId))
                    + CloudContentUtil.DOWNLOAD_FREE_SPACE_BYTE_MARGIN;
            hasStorage = requiredSize <= Environment.getExternalStorageDirectory().getFreeSpace();
        }

        if (!hasStorage) {
            Logger.w("no enough storage");
            // content size plus a 64 MiB margin, minus the current free space
            final long sizeNeeded = (mNodeId == null) ? (CloudContentUtil.DOWNLOAD_FREE_SPACE_BYTE_MARGIN
                    + CloudContentUtil.getTotalContentCountAndSize(mActivity).second
                            - Environment.getExternalStorageDirectory().getFreeSpace()) :
                    (CloudContentUtil.getSingleContentSize(mContext, mNodeId)
                    + CloudContentUtil.DOWNLOAD_FREE_SPACE_BYTE_MARGIN
                    - Environment.getExternalStorageDirectory().getFreeSpace());
            // The shortfall passed here is computed again with a fresh free-space read. For
            // example, 300 MB of content, a 20 MB margin and 310 MB free show 10 MB needed. Both
            // ways out of the dialog stop the action.
            AmazonDialogHelper.showNoEnoughStorage(mActivity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            stop();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            stop();
                        }
                    }, sizeNeeded, null);
        } else {
            // Enough room, so the download may go ahead.
            sendMessage(0);
        }
    }

    @Override
    public void start() {
        Logger.d("start()");
        doCheck();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        // Cancellation goes through message 1 so that onCancel runs in handleActionMessage.
        sendMessage(1);
    }

}
