/*
 * Looks up the display name of a media bucket off the main thread and shows it as the action bar
 * title. The background step queries the external MediaStore files table for rows with the bucket
 * id. It passes the first row's display name and data path to Utils.getFilteredBucket, and
 * onPostExecute sets that result as the title. The started task is returned to the caller.
 */
package com.sonyericsson.album;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;

import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;

/**
 * A task to set the folder title for a specific bucket id.
 */
final class FolderTitleTask {
    private static final String[] PROJECTION_BUCKET_DISPLAY_NAME = {
            "bucket_display_name",
            MediaStore.Files.FileColumns.DATA,
    };
    /**
     * The placeholder is filled from selectionArgs with the bucket id as a string.
     */
    private static final String SELECTION_BUCKET_ID = "bucket_id"
            + "=?";

    static AsyncTaskWrapper<Void, Void, String> setFolderTitleAsync(final Context context,
            final ActionBar actionBar, final long bucketId) {
        AsyncTaskWrapper<Void, Void, String> task = new AsyncTaskWrapper<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... args) {
                String[] selectionArgs = {
                        String.valueOf(bucketId)
                };
                Uri contentUri = MediaStore.Files.getContentUri("external");
                // try-with-resources closes the cursor on every path, including the early return.
                try (Cursor cursor = QueryWrapper.query(context.getContentResolver(),
                        contentUri, PROJECTION_BUCKET_DISPLAY_NAME, SELECTION_BUCKET_ID,
                        selectionArgs)) {
                    // A null cursor or no matching rows yields null, which onPostExecute then
                    // passes to setTitle.
                    if (cursor != null && cursor.moveToFirst()) {
                        int bucketDisplayNameIndex =
                                cursor.getColumnIndex("bucket_display_name");
                        int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        String folderName =
                                Utils.getFilteredBucket(context,
                                        cursor.getString(bucketDisplayNameIndex),
                                        cursor.getString(dataIndex));
                        return folderName;
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(String folderName) {
                actionBar.setTitle(folderName);
            }
        };
        // Runs on the shared thread pool instead of AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }
 }
