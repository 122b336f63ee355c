package com.sonyericsson.album.datetime.writer;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;
import java.util.ArrayList;

/**
 * Commits a JPEG whose date was rewritten: the temporary file's content replaces the original, and
 * the media store row gets the new date taken and the file's new modified date.
 */
public class DateModifiedCommitOperationCreator implements IDateTimeCommitOperationCreator {

    private static final String TAG = "DateModifiedCommitOperationCreator";

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<ContentProviderOperation> create(Uri uri, File srcFile, File tmpFile,
            DateTimeMetadata metaData) {
        if (uri == null || tmpFile == null || !tmpFile.exists()) {
            return null;
        }
        // The original keeps its name, path and media store row; only its bytes change.
        if (!FileUtils.copyFile(tmpFile, srcFile)) {
            Log.w(TAG, "Could not replace " + srcFile.getAbsolutePath());
            return null;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newUpdate(uri)
                .withValue(MediaStore.MediaColumns.DATE_TAKEN, metaData.getUtcTime())
                .withValue(MediaStore.MediaColumns.DATE_MODIFIED, srcFile.lastModified() / 1000)
                .build());
        return operations;
    }
}
