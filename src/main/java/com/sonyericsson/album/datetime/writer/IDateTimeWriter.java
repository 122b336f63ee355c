package com.sonyericsson.album.datetime.writer;

import android.content.Context;

import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;

/**
 * Writes a date and time into one media file. The operator first copies the source into a
 * temporary file; a writer reads the source and leaves its result in the temporary file, which the
 * commit step then puts in place of the source.
 */
public interface IDateTimeWriter {

    /**
     * Writes the date and time.
     *
     * @param context the context.
     * @param srcFile the original file, read only.
     * @param dstFile the temporary copy of the original that receives the new date.
     * @param dateTimeMetadata the date and time to write.
     * @return true if written.
     */
    boolean writeDateTime(Context context, File srcFile, File dstFile,
            DateTimeMetadata dateTimeMetadata);
}
