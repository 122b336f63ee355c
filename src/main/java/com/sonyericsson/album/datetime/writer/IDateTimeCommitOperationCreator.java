package com.sonyericsson.album.datetime.writer;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;
import java.util.ArrayList;

/**
 * Creates the operations that commit a written date and time: the temporary file written by the
 * {@link IDateTimeWriter}s becomes the content of the media item, and the media store row of the
 * item is updated in one batch with the other files of the group.
 */
public interface IDateTimeCommitOperationCreator {

    /**
     * Creates the commit operations of one file.
     *
     * @param uri the media store uri of the item.
     * @param srcFile the original file.
     * @param tmpFile the temporary file holding the new date.
     * @param metaData the date and time written.
     * @return the operations, or null if nothing can be committed.
     */
    ArrayList<ContentProviderOperation> create(Uri uri, File srcFile, File tmpFile,
            DateTimeMetadata metaData);
}
