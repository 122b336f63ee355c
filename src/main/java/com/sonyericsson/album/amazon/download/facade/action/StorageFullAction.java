/*
 * Checks that external storage has room for a download, either of all cloud content when no node
 * id is given or of one node, and ends in completion or, after a shortage dialog, in cancellation.
 * start runs the check directly. The outcome is posted as message 0 on success or as message 1
 * through stop, and handleActionMessage turns these into onComplete or onCancel.
 */
package com.sonyericsson.album.amazon.download.facade.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.facade.ActionCallback;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.amazon.util.CloudContentUtil;

import java.io.IOException;

/**
 * Action to check storage
 */
public class StorageFullAction extends BaseAction {

    private final Context mContext;
    /**
     * Null selects the all-content check; otherwise it names the single item to check.
     */
    private final String mNodeId;

    public StorageFullAction(@NonNull ActionCallback callback, @NonNull Activity activity, @Nullable String nodeId) {
        super(callback, activity);
        mContext = mActivity.getApplicationContext();
        mNodeId = nodeId;
    }

    @Override
    public void start() {
        Logger.d("start()");
        doCheck();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        sendMessage(1);
    }

    @Override
    protected void handleActionMessage(Message msg) {
        switch (msg.what) {
            case 0:
                mCallback.onComplete(null, null);
                break;
            case 1:
                mCallback.onCancel();
                break;
            default:
                break;
        }
    }

    private void doCheck() {
        boolean hasStorage = false;
        try {
            if (mNodeId == null) {
                hasStorage = CloudContentUtil.hasDownloadFreeSpace(mContext);
            } else {
                hasStorage = CloudContentUtil.hasSingleDownloadFreeSpace(mContext, mNodeId);
            }
        } catch (IOException e) {
            // If the helper throws, the check is redone here: the required size plus
            // DOWNLOAD_FREE_SPACE_BYTE_MARGIN is compared with the free space of the external
            // storage directory.
            Logger.e(e.getMessage());
            long requiredSize = (mNodeId == null
                    ? CloudContentUtil.getTotalContentCountAndSize(mActivity).second
                    : CloudContentUtil.getSingleContentSize(mContext, mNodeId))
                    + CloudContentUtil.DOWNLOAD_FREE_SPACE_BYTE_MARGIN;
            hasStorage = requiredSize <= Environment.getExternalStorageDirectory().getFreeSpace();
        }
        // The dialog shows the shortfall, the required size including margin minus free space. For
        // example, 3,000,000,000 bytes required with 2,200,000,000 free shows 800,000,000. Both
        // dismissals call stop, so a shortage always ends in onCancel.
        if (!hasStorage) {
            Logger.w("no enough storage");
            long cloudContentSize = 0;
            long freeSpace = 0;
            String contentName = null;
            // 64 MiB is added on top of the content size as a margin
            if (mNodeId == null) {
                cloudContentSize = CloudContentUtil.getTotalContentCountAndSize(mActivity).second
                        + CloudContentUtil.DOWNLOAD_FREE_SPACE_BYTE_MARGIN;
                freeSpace = Environment.getExternalStorageDirectory().getFreeSpace();
            } else {
                cloudContentSize = CloudContentUtil.getSingleContentSize(mContext, mNodeId)
                        + CloudContentUtil.DOWNLOAD_FREE_SPACE_BYTE_MARGIN;
                freeSpace = Environment.getExternalStorageDirectory().getFreeSpace();
            }
            AmazonDialogHelper.showNoEnoughStorage(mActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    stop();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    stop();
                }
            }, cloudContentSize - freeSpace, contentName);
        } else {
            // Enough space: message 0 reports onComplete with null arguments.
            sendMessage(0);
        }
    }
}
