/*
 * Receives broadcasts, reads the download id from the extras (0 when missing), and for
 * ACTION_DOWNLOAD_COMPLETE hands it to the shared proxy. Other actions are logged and ignored.
 */
package com.sonyericsson.album.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.amazon.debug.logging.Logger;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        Logger.d("ACTION_DOWNLOAD_COMPLETE (id) =" + id);

        // The id is logged before the action check, so unrelated broadcasts are logged too.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            DownloadCompleteHandleProxy.getInstance().onDownloadComplete(context, id);
        }
    }
}
