/*
 * Builds, off the main thread, the item for the project panel. The project count comes from the
 * project query, and the id and MIME type of the latest project content come from a second query.
 * A thumbnail is then loaded with the video or image loader chosen by that MIME type. Null goes to
 * the listener when permission is missing, no project exists or loading is interrupted.
 */
package com.velnenor.album.cinema.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.MimeTypeFilter;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.ui.projectlist.ProjectListDataRepository;
import com.velnenor.album.cinema.util.PermissionUtils;
import com.velnenor.album.cinema.util.ThumbnailUtils;

class ProjectTopItemTask extends AsyncTask <Void, Void, TopItem> {

    private final Context mContext;
    private TaskListener mTaskListener;

    ProjectTopItemTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected TopItem doInBackground(Void... params) {
        if (!PermissionUtils.hasStoragePermission(mContext)) {
            return null;
        }
        TopItem topItem;
        try (OptCursor cursor =
                     ProjectListDataRepository.query(mContext, false, null)) {
            if (cursor.moveToFirst()) {
                topItem = new TopItem();
                topItem.setCount(cursor.getCount());
                try (OptCursor contentCursor =
                             ProjectListDataRepository.queryLatestProjectContents(mContext, null)) {
                    // If the contents query is empty, the id and MIME type stay unset while the
                    // count is still returned.
                    if (contentCursor.moveToFirst()) {
                        topItem.setId(contentCursor.getLong("latest_data_id"));
                        topItem.setMimeType(contentCursor.getString("latest_data_mime_type"));
                    }
                }
            } else {
                return null;
            }
        }

        try {
            if (MimeTypeFilter.matches(topItem.getMimeType(), "video/*")) {
                topItem.setBitmap(ThumbnailUtils.getVideoThumbnail(mContext,
                        topItem.getId(), TopActivity.THUMBNAIL_SIZE));
            } else if (MimeTypeFilter.matches(topItem.getMimeType(), "image/*")) {
                topItem.setBitmap(ThumbnailUtils.getImageThumbnail(mContext,
                        topItem.getId(), TopActivity.THUMBNAIL_SIZE));
            }
        } catch (InterruptedException e) {
            return null;
        }
        return topItem;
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
