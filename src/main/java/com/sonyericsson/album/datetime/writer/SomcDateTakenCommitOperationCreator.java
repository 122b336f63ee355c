package com.sonyericsson.album.datetime.writer;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;
import java.util.ArrayList;

/**
 * Creates commit operation for date and time information.
 */
public class SomcDateTakenCommitOperationCreator implements IDateTimeCommitOperationCreator {

    private static final String SELECTION = "_data=?";

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<ContentProviderOperation> create(Uri uri, File srcFile, File tmpFile,
            DateTimeMetadata metaData) {
        ContentProviderOperation operation = create(srcFile, tmpFile, metaData);
        if (operation == null) {
            return null;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(operation);
        return operations;
    }

    /**
     * Creates the update of the date taken of the row of a file.
     *
     * @param file the file whose row is updated.
     * @param xmpFile the file holding the new date (not read).
     * @param metaData the date and time written.
     * @return the operation, or null if there is no content uri.
     */
    public ContentProviderOperation create(File file, File xmpFile, DateTimeMetadata metaData) {
        Uri uri = SomcMediaStoreWrapper.getContentUri();

        // Returns null when the wrapper has no content URI. The row is matched by the absolute
        // path in _data.
        return uri == null ? null
                : ContentProviderOperation.newUpdate(uri)
                .withSelection(SELECTION, new String[] {file.getAbsolutePath()})
                .withValue("somcdatetaken", metaData.getUtcTime())
                .build();
    }

}
