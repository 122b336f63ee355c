/*
 * Selects a burst group for the multi-file date writer: every image row in the media store whose
 * bucket id equals the target's. The base class queries with getSelection and getSelectionArgs,
 * then rewrites each matched file.
 */
package com.sonyericsson.album.datetime.writer.operator;

import android.content.Context;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.datetime.TargetFileMetadata;

/**
 * This class is used in order to apply the timestamp to all the burst shot images.
 */

public class BurstDateTimeOperator extends MultiFileDateTimeOperator {

    /**
     * Restricts rows to images, so other media in the same bucket are left out.
     */
    private static final String IMAGE = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")";
    private static final String SELECTION = MediaStore.Files.FileColumns.BUCKET_ID + " =?"
            + " AND " + IMAGE;

    public BurstDateTimeOperator(@NonNull Context context,
                                 @NonNull TargetFileMetadata targetFileMetadata,
                                 @NonNull DateTimeWriteOperationListener listener) {
        super(context, targetFileMetadata, listener);
    }

    @Override
    String[] getSelectionArgs(TargetFileMetadata targetFileMetadata) {
        // One argument, filling the single placeholder in SELECTION.
        return new String[]{ String.valueOf(targetFileMetadata.getBucketId())};
    }


    @Override
    String getSelection() {
        return SELECTION;
    }
}
