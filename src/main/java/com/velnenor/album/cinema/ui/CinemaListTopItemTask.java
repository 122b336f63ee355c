/*
 * Loads, off the main thread, the item for the cinema-list panel. After a storage permission
 * check, it reads the first row of the cinema query to get a count, an id and a video thumbnail;
 * if that query is empty, it uses the first screen-grab row instead. The result goes to the
 * listener from onPostExecute on the main thread. The result is null when permission is missing,
 * nothing is found or thumbnail loading is interrupted.
 */
package com.velnenor.album.cinema.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.ui.cinemalist.CinemaListDataRepository;
import com.velnenor.album.cinema.util.PermissionUtils;
import com.velnenor.album.cinema.util.ThumbnailUtils;

class CinemaListTopItemTask extends AsyncTask <Void, Void, TopItem> {

    /**
     * Application context, so the task keeps no reference to an activity while it runs.
     */
    private final Context mContext;
    private TaskListener mTaskListener;

    CinemaListTopItemTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected TopItem doInBackground(Void... params) {
        // Without storage permission the panel gets null, which TopActivity shows as a cleared
        // thumbnail and a zero count.
        if (!PermissionUtils.hasStoragePermission(mContext)) {
            return null;
        }
        TopItem topItem;
        try (OptCursor cursor =
                     CinemaListDataRepository.query(mContext, null)) {
            if (cursor.moveToFirst()) {
                topItem = new TopItem();
                topItem.setCount(cursor.getCount());
                topItem.setId(cursor.getLong(MediaStore.Video.Media._ID));
                try {
                    topItem.setBitmap(ThumbnailUtils.getVideoThumbnail(mContext,
                            topItem.getId(), TopActivity.THUMBNAIL_SIZE));
                    return topItem;
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }

        // No cinema found; fall back to the latest screen grab
        try (OptCursor cursor =
                     CinemaListDataRepository.queryScreenGrab(mContext, null)) {
            if (cursor.moveToFirst()) {
                // setCount is never called on the screen-grab item, so its count is whatever
                // TopItem holds by default.
                topItem = new TopItem();
                topItem.setId(cursor.getLong(MediaStore.Images.Media._ID));
                topItem.setBitmap(ThumbnailUtils.getImageThumbnail(mContext,
                        topItem.getId(), TopActivity.THUMBNAIL_SIZE));
                return topItem;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TopItem topItem) {
        if (mTaskListener != null) {
            mTaskListener.onSuccess(topItem);
        }
    }

    void setTaskListener(TaskListener taskListener) {
        mTaskListener = taskListener;
    }

}
