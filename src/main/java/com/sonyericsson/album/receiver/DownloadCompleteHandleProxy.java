/*
 * Handles finished downloads on one shared background worker. onDownloadComplete only queues a
 * task, so callers return at once. The task asks DownloadCompleteIdResolver which ids to handle
 * for the given id. For each of those ids, it reads the enqueue identifier stored for it in the
 * reserved-download provider and passes the id to the online or the Amazon handler to match.
 */
package com.sonyericsson.album.receiver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.AmazonDownloadCompleteHandler;
import com.sonyericsson.album.common.download.DownloadCompleteIdResolver;
import com.sonyericsson.album.common.download.provider.DownloadContract;
import com.sonyericsson.album.online.downloader.OnlineDownloadCompleteHandler;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class DownloadCompleteHandleProxy {
    private static DownloadCompleteHandleProxy sInstance = new DownloadCompleteHandleProxy();
    /**
     * A single-thread executor runs queued tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private DownloadCompleteHandleProxy() {
    }

    static DownloadCompleteHandleProxy getInstance() {
        return sInstance;
    }

    void onDownloadComplete(final Context context, final long id) {
        mExecutor.submit(new Runnable() {
            public void run() {
                submitRemainDownloadComplete(context, id);
            }
        });
    }

    private synchronized void submitRemainDownloadComplete(Context context, long targetId) {
        // Every id the resolver returns is dispatched, not only targetId. An empty set dispatches
        // nothing and only logs.
        Set<Long> idSet = new DownloadCompleteIdResolver(context).find(targetId);
        Logger.d("handleRequiredIdSet : " + idSet.toString());
        for (Long id : idSet) {
            doDownloadComplete(context, id);
        }
    }

    private void doDownloadComplete(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();
        // Only rows whose enqueue_id equals this id are selected, and only the first matching row
        // is read.
        Cursor cursor = resolver.query(DownloadContract.ReservedDownloadContentInfo.getContentUri(context),
                new String[]{"enqueue_identifier"},
                "enqueue_id=?", new String[]{Long.toString(id)}, null);
        String identifier = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                identifier = cursor.getString(cursor.getColumnIndex("enqueue_identifier"));
                // The identifier picks the handler. Any value other than the two shown is only
                // logged, and that id is left unhandled.
                switch(identifier) {
                    case "com.sonyericsson.album.online.downloader":
                        new OnlineDownloadCompleteHandler(context).onDownloadComplete(id);
                        break;
                    case "com.sonyericsson.album.amazon.download":
                        new AmazonDownloadCompleteHandler(context).onDownloadComplete(id);
                        break;
                    default:
                        Logger.w("unknown identifier");
                        break;
                }
            } else {
                Logger.e("failed query");
            }
        } finally {
            // Closing in finally releases the cursor even if a handler throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
