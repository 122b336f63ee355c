package com.sonyericsson.album.datetime.writer;

import android.content.Context;

import com.sonyericsson.album.common.util.exif.ExifManager;
import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;

/**
 * Writes the date and time into the EXIF date tags (and their offset tags) of the temporary file.
 */
public class ExifDateTimeWriter implements IDateTimeWriter {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeDateTime(Context context, File srcFile, File dstFile,
            DateTimeMetadata dateTimeMetadata) {
        // The time is written as the wall clock of the device's zone, with the metadata's offset.
        return ExifManager.setAllDateTimeAndOffset(context, dstFile.getAbsolutePath(),
                dateTimeMetadata.getUtcTime(), dateTimeMetadata.getTimeOffset());
    }
}
