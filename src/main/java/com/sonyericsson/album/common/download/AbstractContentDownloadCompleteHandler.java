package com.sonyericsson.album.common.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.common.download.provider.DownloadContract;

/**
 * Handle for download completing.
 */

public abstract class AbstractContentDownloadCompleteHandler {

    protected final DownloadManager mManager;
    protected final Context mContext;
    protected final ContentResolver mResolver;

    /**
     * @param context Application context.
     */
    public AbstractContentDownloadCompleteHandler(@NonNull Context context) {
        mManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mContext = context;
        mResolver = context.getContentResolver();
    }

    /**
     * Callback from DownloadManager.
     *
     * @param enqueueId Enqueue id of download task.
     */
    @WorkerThread
    public final void onDownloadComplete(long enqueueId) {
        // The metadata row is deleted on every path except a successful download with no metadata
        // and the non-final statuses.
        final Cursor cursor = mManager.query(new DownloadManager.Query().setFilterById(enqueueId));
        if (cursor == null) {
            return;
        }
        try {
            // No row means DownloadManager no longer knows this id, so only the leftover metadata
            // is removed.
            if (!cursor.moveToFirst()) {
                deleteReservedMetadata(enqueueId);
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
            switch (status) {
                case DownloadManager.STATUS_FAILED: {
                    int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager
                            .COLUMN_REASON));
                    deleteReservedMetadata(enqueueId);
                    // Removing the failed entry also deletes its partial file in DownloadManager,
                    // after which the callback still receives the title and reason.
                    mManager.remove(enqueueId);
                    afterDownloadFailed(enqueueId, title, reason);
                    break;
                }
                case DownloadManager.STATUS_SUCCESSFUL: {
                    final Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager
                            .COLUMN_LOCAL_URI)));
                    String mediaType =
                            cursor.getString(cursor.getColumnIndex(DownloadManager
                                    .COLUMN_MEDIA_TYPE));
                    // Metadata must be read before it is deleted on the next step; with no row the
                    // callback is skipped, so a repeated completion for the same id does nothing.
                    ReservedMetadata info = loadReservedMetadata(enqueueId);
                    if (info == null) {
                        break;
                    }
                    deleteReservedMetadata(enqueueId);
                    afterDownloadComplete(info, enqueueId, title, mediaType, uri);
                    break;
                }
                // Pending, running and paused downloads are ignored, keeping their metadata for a
                // later call.
                default:
                    break;
            }
        } finally {
            cursor.close();
        }
    }

    private void deleteReservedMetadata(long enqueueId) {
        mResolver.delete(DownloadContract.ReservedDownloadContentInfo.getContentUri(mContext),
                "enqueue_id=?",
                new String[] {
                        Long.toString(enqueueId)
                });
    }

    /**
     * Only the first matching row is used. The result never carries a Uri, destination directory
     * or enqueue identifier, since those columns are not read.
     */
    private ReservedMetadata loadReservedMetadata(long enqueueId) {
        Cursor cursor = mResolver.query(
                DownloadContract.ReservedDownloadContentInfo.getContentUri(mContext),
                new String[] {
                        "rotation",
                        "file_name",
                        "date_modified",
                        "date_taken",
                        "rating",
                },
                "enqueue_id=?",
                new String[] {
                        Long.toString(enqueueId)
                }, null);
        ReservedMetadata info = null;
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                long dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                long dateTaken = cursor.getLong(cursor.getColumnIndex("date_taken"));
                int rating = cursor.getInt(cursor.getColumnIndex("rating"));
                int rotation = cursor.getInt(cursor.getColumnIndex("rotation"));
                String fileName =
                        cursor.getString(cursor.getColumnIndex("file_name"));
                info = new ReservedMetadata.Builder().setFileName(fileName)
                        .setDateModified(dateModified).setDateTaken(dateTaken).setRating(rating)
                        .setRotation(rotation).build();
            }
        } finally {
            cursor.close();
        }
        return info;
    }


    /**
     * This method will invoke after successful download.
     *
     * @param info Reserved metadata related to the download(ex, file name and date modified).
     * @param enqueueId Enqueue id of the download.
     * @param title Title passed as a request.
     * @param mediaType The media type (MIME content type) of the downloaded file.
     * @param file Downloaded file.
     */
    @WorkerThread
    protected void afterDownloadComplete(@NonNull ReservedMetadata info, long enqueueId,
            String title, String mediaType, Uri file) {
        // default implementation does nothing.
    }

    /**
     * This method will invoke after failed download. Reserved metadata will be deleted before
     * this method.
     *
     * @param enqueueId Enqueue id of the download.
     * @param title Title passed as a request.
     * @param reason Reason code of the failure.
     */
    @WorkerThread
    protected void afterDownloadFailed(long enqueueId, String title, int reason) {
        // default implementation does nothing.
    }
}
