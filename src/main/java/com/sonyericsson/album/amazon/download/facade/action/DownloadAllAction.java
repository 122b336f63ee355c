package com.sonyericsson.album.amazon.download.facade.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.AmazonDownloadService;
import com.sonyericsson.album.amazon.download.facade.ActionCallback;

/**
 * Action class for starting the download of all items.
 */
public class DownloadAllAction extends BaseAction {

    /**
     * Constructor.
     *
     * @param callback for facade.
     * @param activity for UI.
     */
    public DownloadAllAction(@NonNull ActionCallback callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    public void start() {
        Logger.d("start()");
        doAction();
    }

    /**
     * start() completes synchronously, so a stop arriving before the facade handles that
     * completion does nothing here. The already-posted completion still disposes this action.
     */
    @Override
    public void stop() {
        /*
         * It does not come here because it is impossible to cancel.
         */
    }

    @Override
    protected void handleActionMessage(Message message) {
        /*
         * Nothing to do.
         */
    }

    /**
     * Do some action for this class.
     */
    private void doAction() {
        // Start download service
        Intent intent = new Intent(mActivity, AmazonDownloadService.class);
        intent.setAction("com.sonyericsson.album.amazon.download.START_DOWNLOAD");
        // The service is started before the toast, so the toast appears only if startService did
        // not throw.
        mActivity.startService(intent);
        Toast.makeText(mActivity.getApplicationContext()
                , mActivity.getString(R.string.album_toast_started_download_txt)
                , Toast.LENGTH_SHORT).show();
        // Reports completion right after handing off to the service. The download then carries on
        // in the service, outside the facade's queue, and disposing this action does not affect
        // it.
        mCallback.onComplete(null, null);
    }
}
