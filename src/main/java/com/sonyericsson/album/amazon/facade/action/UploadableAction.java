/*
 * Screens a list of items before upload and ends through sendMessage: code 0 becomes onComplete
 * and code 1 becomes onCancel. An empty list cancels without a toast. A single item must be under
 * 2 GiB and not DRM. With several items, one item that qualifies is enough. On failure a toast
 * explains why and the action cancels, and nothing is filtered out of the list.
 */
package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.facade.UploadInfo;

import java.util.List;

/**
 * For a case is uploadable.
 */
public class UploadableAction extends BaseAction {

    private final List<UploadInfo> mList;

    /**
     * Construct constructor.
     * @param callback {@link ActionCallback}.
     * @param activity {@link Activity}.
     * @param contents {@link List} of {@link UploadInfo}.
     */
    public UploadableAction(@NonNull final ActionCallback callback, @NonNull final Activity activity,
            final List<UploadInfo> contents) {

        super(callback, activity);
        mList = contents;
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
        // An empty list cancels silently and does not reach the size checks.
        if (mList.isEmpty()) {
            stop();
            return;
        }

        boolean isUploadable = false;
        // check file size
        if (mList.size() != 1) {
            for (UploadInfo uploadInfo : mList) {
                isUploadable = isUploadable(uploadInfo);
                if (isUploadable) {
                    break;
                }
            }
            if (!isUploadable) {
                // When no item qualifies, the toast follows only the first item's DRM flag. For
                // example, a non-DRM 3 GiB item followed by a DRM item shows the 2 GB message.
                showErrorToast(mList.get(0).isDrm());
                stop();
                return;
            }
        } else {
            final UploadInfo info = mList.get(0);
            isUploadable = isUploadable(info);
            if (!isUploadable) {
                showErrorToast(info.isDrm());
                stop();
                return;
            }
        }
        sendMessage(0);
    }

    private boolean isUploadable(final UploadInfo originInfo) {
        // items of 2 GiB or more cannot be uploaded
        return (originInfo.getFileSize() < 2147483648L) &&
                !originInfo.isDrm();
    }

    private void showErrorToast(final boolean isDrm) {
        // DRM takes priority over size: a DRM item gets the DRM message even if it is also too
        // large.
        final int messageId = isDrm ?
                R.string.album_toast_error_upload_dcm_txt : R.string.album_toast_error_upload_2gb_txt;
        final Context context = mActivity.getApplicationContext();
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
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
