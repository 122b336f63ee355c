package com.sonyericsson.album.datetime.reader;

import android.support.annotation.WorkerThread;

import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;
import java.util.List;

/**
 * Reads the date time of the file.
 */
public interface IDateTimeReader {

    /**
     * Reads the date time of the file.
     *
     * @param file The file to read.
     * @return The {@link DateTimeMetadata}s.
     */
    @WorkerThread
    List<DateTimeMetadata> readDateTime(File file);
}
