/*
 * Walks every row of the external image and video media tables and, for each stored file path that
 * no longer exists on disk, asks FileUtils.scanFileSync to rescan that path. The constructor
 * counts the rows of both tables once to supply getEstimatedCount, and executeSync queries them
 * again and reports one progress step per row, so the estimate can differ if the tables change in
 * between. Listener and child-task methods throw UnsupportedOperationException. Interruption of
 * the running thread is checked per row and turns the run into a failure with code 3.
 */
package com.sonyericsson.album.recovery.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Clean media DB cache task.
 */
class CleanMediaDbTask extends IRecoveryTask.Stub implements SyncExecutable {

    private static final String LOG_PREFIX = "CleanMediaDbTask:";

    private final ContentResolver mContentResolver;
    private final Context mContext;
    /**
     * Total rows found in both tables at construction; a table whose query returned null adds
     * nothing.
     */
    private int mEstimateCount;

    public CleanMediaDbTask(@NonNull Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        // Cursors are collected first so the finally block can close every one that was opened,
        // even if the second query throws.
        List<Cursor> divide = new ArrayList<>();
        try {
            divide.add(mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Images.Media.DATA
                    }, null, null, null));
            divide.add(mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Images.Media.DATA
                    }, null, null, null));
        } finally {
            for (Cursor cursor : divide) {
                if (cursor != null) {
                    // Example: 120 image rows and 30 video rows give an estimate of 150.
                    mEstimateCount += cursor.getCount();
                    cursor.close();
                }
            }
        }
    }

    @Override
    public int getEstimatedCount() throws RemoteException {
        return mEstimateCount;
    }

    @Override
    public int getCurrentProgress() throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addListener(IRecoveryTaskListener listener) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeListener(IRecoveryTaskListener listener) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addChildTask(IRecoveryTask task) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Result executeSync(SyncExecutable.Callback callback) {
        // Running total across both cursors, passed to scanRecords so the video rows continue
        // numbering after the image rows.
        int progress = 0;
        Result ret;
        List<Cursor> divide = new ArrayList<>();
        try {
            // Only assume image DB and video DB.
            divide.add(mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Images.Media.DATA
                    }, null, null, null));
            divide.add(mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Images.Media.DATA
                    }, null, null, null));
            for (Cursor cursor : divide) {
                if (cursor == null) {
                    continue;
                }
                // Example: with 120 image rows, the first video row is reported as progress 121.
                progress += scanRecords(progress, cursor, callback);
            }
            ret = Result.createSuccess(progress);
        } catch (InterruptedException e) {
            Logger.d(LOG_PREFIX + "Execution is canceled.");
            // Interruption discards the partial count; the cursors are still closed by the finally
            // block below.
            ret = Result.createFailure(3);
        } finally {
            for (Cursor cursor : divide) {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    private int scanRecords(int elapsedCount, @NonNull Cursor cursor,
            SyncExecutable.Callback callback) throws InterruptedException {
        int ret = 0;
        // Looked up once per cursor; the video query asks for the same column constant, so the
        // same lookup serves both tables.
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        while (cursor.moveToNext()) {
            // Thread.interrupted clears the flag, so the cancellation is carried onward only by
            // the exception thrown here.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            String path = cursor.getString(columnIndex);
            // Rows whose file still exists are left alone but still counted, so progress tracks
            // rows examined, not files rescanned.
            if (!new File(path).exists()) {
                FileUtils.scanFileSync(mContext, path);
            }
            ret++;
            callback.onProgressUpdate(elapsedCount + ret);
        }
        return ret;
    }

    @Override
    public int getType() throws RemoteException {
        return 4;
    }
}
