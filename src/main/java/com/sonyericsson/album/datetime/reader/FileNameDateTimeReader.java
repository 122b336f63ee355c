/*
 * Produces at most one date time entry for a file by handing its absolute path to a
 * PathnameDateTimeParser.
 */
package com.sonyericsson.album.datetime.reader;

import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class calculates {@link DateTimeMetadata} with the filename of the file.
 */
public class FileNameDateTimeReader implements IDateTimeReader {

    private final PathnameDateTimeParser mRetriever;

    public FileNameDateTimeReader() {
        mRetriever = new PathnameDateTimeParser();
    }

    @Override
    public List<DateTimeMetadata> readDateTime(File file) {

        List<DateTimeMetadata> list = new ArrayList<>();
        if (file == null) {
            return list;
        }

        DateTimeMetadata timeMetadata = createDateTimeMetadata(file.getAbsolutePath());
        // A null file or a null parser result adds nothing, so callers always get a list, possibly
        // empty, never null.
        if (timeMetadata != null) {
            list.add(timeMetadata);
        }
        return list;
    }

    private DateTimeMetadata createDateTimeMetadata(String path) {

        return mRetriever.getDateTimeMetadata(path);
    }
}
