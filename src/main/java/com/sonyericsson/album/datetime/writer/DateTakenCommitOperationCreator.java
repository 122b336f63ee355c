package com.sonyericsson.album.datetime.writer;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;

/**
 * Creates commit operation for date and time information.
 */
public class DateTakenCommitOperationCreator implements IDateTimeCommitOperationCreator {

    private static final String SELECTION = "_data=?";

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentProviderOperation create(File file, File xmpFile, DateTimeMetadata metaData) {
        Uri uri = SomcMediaStoreHelper.getContentUri();

        // Returns null when there is no content URI, so callers must skip it. The row is matched
        // by the absolute path in _data.
        return uri == null ? null
                : ContentProviderOperation.newUpdate(uri)
                .withSelection(SELECTION, new String[] {file.getAbsolutePath()})
                .withValue("datetaken", metaData.getUtcTime())
                .build();
    }

}
