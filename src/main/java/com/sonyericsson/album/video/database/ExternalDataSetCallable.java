package com.sonyericsson.album.video.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.concurrent.Callable;

/**
 * The callback used to set metadata on a Media Store file.
 */
public class ExternalDataSetCallable implements Callable<Boolean> {

    private final ContentResolver mResolver;
    private final VideoMetadata mVideoMetadata;

    /**
     * Create a new callback object.
     * @param data The metadata to add.
     * @param context The hosting context.
     */
    public ExternalDataSetCallable(VideoMetadata data, Context context) {
        mResolver = context.getContentResolver();
        mVideoMetadata = data;
    }

    /**
     * Only the bookmark column is written. The result is true only when at least one row was
     * updated.
     */
    @Override
    public Boolean call() {
        ContentValues values = new ContentValues();

        // Update the bookmark column with the bookmark
        values.put(MediaStore.Video.VideoColumns.BOOKMARK, mVideoMetadata.getBookmark());

        boolean updateSuccessful = false;
        // Only UnsupportedOperationException is handled here. Other provider exceptions propagate
        // and are reported as false by VideoMetadataSetTask.
        try {
            updateSuccessful = mResolver.update(mVideoMetadata.getContentUri(), values, null, null) > 0;
        } catch (UnsupportedOperationException e) {
            // Do not crash VideoPlayer when some provider fails when updating metadata.
            Logger.w("Exception occurred while setting bookmark", e);
            updateSuccessful = false;
        }

        return updateSuccessful;
    }

}
