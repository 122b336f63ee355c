package com.sonyericsson.album.datetime.writer;

import android.content.Context;

import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;

/**
 * Writes the date and time as the last-modified time of a file whose format holds no date tag of
 * its own. The time is a property of the file, not of its content, so it is set on the source,
 * which the media scanner reads again after the write.
 */
public class FileModifiedTimeWriter implements IDateTimeWriter {

    private static final String TAG = "FileModifiedTimeWriter";

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeDateTime(Context context, File srcFile, File dstFile,
            DateTimeMetadata dateTimeMetadata) {
        long time = dateTimeMetadata.getUtcTime();
        // File times before the epoch cannot be set.
        if (time < 0) {
            return false;
        }
        boolean result = srcFile.setLastModified(time);
        if (!result) {
            Log.w(TAG, "Could not set the modified time of " + srcFile.getAbsolutePath());
        }
        return result;
    }
}
