package com.sonyericsson.album.datetime.writer;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;

/**
 * Creates commit operation for date and time information.
 */
public class SomcDateTakenCommitOperationCreator implements IDateTimeCommitOperationCreator {

    private static final String SELECTION = "_data=?";

    /**
     * {@inheritDoc}
     */
    @Override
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
