/*
 * Removes from the system DownloadManager every download whose reserved metadata row carries a
 * given enqueue identifier, doing the provider query and the removals on an AsyncTask background
 * thread. execute hands the identifier to the single task, which looks up the matching enqueue ids
 * and removes them one by one. cancelTask stops that loop between removals. Each instance can run
 * only once, because an AsyncTask may be executed only once.
 */
package com.sonyericsson.album.common.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.download.provider.DownloadContract;

/**
 * Download cancel task.
 */

public class DownloadCancelTask {
    /**
     * Created during construction, before mContext is assigned. This works because mContext is
     * read only inside doInBackground, after the constructor has returned.
     */
    private AsyncTask<String, Void, Void> mTask = new
            AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    ContentResolver resolver = mContext.getContentResolver();
                    DownloadManager manager =
                            (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Only the first argument is used; execute always passes exactly one.
                    String id = params[0];
                    Cursor cursor = resolver
                            .query(DownloadContract.ReservedDownloadContentInfo.getContentUri
                                    (mContext), new String[] {
                                    "enqueue_id"
                            }, "enqueue_identifier=?", new String[] {
                                    id
                            }, null);
                    if (cursor == null) {
                        return null;
                    }
                    try {
                        int columnIndex = cursor.getColumnIndex("enqueue_id");
                        // isCancelled is checked before each removal, so cancelTask stops any
                        // further removals; downloads already removed stay removed.
                        while (cursor.moveToNext() && !isCancelled()) {
                            long enqueueId = cursor.getLong(columnIndex);
                            manager.remove(enqueueId);
                        }
                    } finally {
                        cursor.close();
                    }
                    return null;
                }
            };

    private final Context mContext;

    /**
     * @param context Application context.
     */
    public DownloadCancelTask(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Execute cancel task.
     *
     * @param identifier Enqueue identifier specified when the caller download content.
     */
    public void execute(@NonNull String identifier) {
        mTask.execute(identifier);
    }

    /**
     * Cancel cancel task. Only the cancel request will be canceled.
     */
    public void cancelTask() {
        // Passing true also interrupts the background thread. Together with the loop check, no new
        // removal starts after this call.
        mTask.cancel(true);
    }
}
