/*
 * Selects a predictive capture group for the multi-file date writer: rows in the target's bucket
 * whose file path matches a pattern derived from the target's path. The constructor rejects any
 * target whose path fails the predictive capture check.
 */
package com.sonyericsson.album.datetime.writer.operator;

import android.content.Context;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.util.PdcFileNameUtil;
import com.sonyericsson.album.datetime.TargetFileMetadata;

/**
 * This class is used in order to apply the timestamp to all the predictive capture images.
 */
public class PdcDateTimeOperator extends MultiFileDateTimeOperator {
    /**
     * Two placeholders, bound in order: bucket id, then the path pattern used by REGEXP.
     */
    private static final String PREDICTIVE_CAPTURE_GROUP_SELECTION = "((" + MediaStore.Files
            .FileColumns.BUCKET_ID + " == ? ) AND ("
            + MediaStore.Files.FileColumns.DATA + " REGEXP ? ))";

    public PdcDateTimeOperator(@NonNull Context context,
                               @NonNull TargetFileMetadata targetFileMetadata,
                               @NonNull DateTimeWriteOperationListener listener) {
        super(context, targetFileMetadata, listener);
        // Checked after super, so the base class has already chosen writers before the exception
        // is thrown.
        if (!PdcFileNameUtil.isPredictiveCaptureUri(targetFileMetadata.getFilePath())) {
            throw new IllegalArgumentException("File type is not matched");
        }
    }

    @Override
    String[] getSelectionArgs(TargetFileMetadata targetFileMetadata) {
        return new String[]{ String.valueOf(targetFileMetadata.getBucketId()),
                PdcFileNameUtil.convertToRegExpFileUri(targetFileMetadata.getFilePath())};
    }

    @Override
    String getSelection() {
        return PREDICTIVE_CAPTURE_GROUP_SELECTION;
    }
}
