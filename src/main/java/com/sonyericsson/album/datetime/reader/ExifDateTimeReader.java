/*
 * Turns a file's EXIF local date time into a UTC instant tagged EXIF, using the EXIF time offset
 * or, when that is missing, a caller-supplied default.
 */
package com.sonyericsson.album.datetime.reader;

import com.sonyericsson.album.common.util.exif.ExifManager;
import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.datetime.DateType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class calculates {@link DateTimeMetadata} with the EXIF metadata of the file.
 */
public class ExifDateTimeReader implements IDateTimeReader {

    private final long mDefaultDateTimeOffsetMillis;

    ExifDateTimeReader(long defaultDateTimeOffsetMillis) {
        mDefaultDateTimeOffsetMillis = defaultDateTimeOffsetMillis;
    }

    @Override
    public List<DateTimeMetadata> readDateTime(File file) {
        String filePath = file.getAbsolutePath();

        Long localTime = ExifManager.getLocalDateTime(filePath);
        // A missing EXIF date gives an empty list, which DateTimeReaderManager simply adds to the
        // other readers' results.
        if (localTime == null) {
            // Date time not found.
            return new ArrayList<>();
        }

        long timeOffset = ExifManager.getDateTimeOffset(filePath);
        if (timeOffset == DateTimeMetadata.INVALID_OFFSET_TIME) {
            timeOffset = mDefaultDateTimeOffsetMillis;
        }

        // Local time minus offset gives UTC; for example a local value of 10:00 with a +2 h offset
        // (7200000 ms) becomes 08:00 UTC, and that offset is kept in the entry.
        long utcTime = localTime - timeOffset;

        List<DateTimeMetadata> list = new ArrayList<>();
        list.add(new DateTimeMetadata(DateType.EXIF, utcTime, timeOffset));

        return list;
    }
}
