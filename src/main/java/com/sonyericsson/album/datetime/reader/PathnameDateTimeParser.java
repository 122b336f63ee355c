package com.sonyericsson.album.datetime.reader;

import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.datetime.DateType;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the date and time a camera or screenshot tool put in a file path, such as
 * IMG_20200115_123045.jpg, VID_20200115_123045123.mp4 or Screenshot_2020-01-15-12-30-45.png.
 * The last such date in the path wins, so the file name goes before its folders. The time read is
 * the wall clock of the device's zone; the path tells no offset.
 */
class PathnameDateTimeParser {

    /**
     * Year, month, day, hour, minute and second, each pair of fields optionally split by one of
     * '-', '_', '.', ' ' or ':'; the date and the time by one of them or 'T'.
     */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(?<!\\d)((?:19|20)\\d{2})[-_.]?(\\d{2})[-_.]?(\\d{2})[-_. T]?"
                    + "(\\d{2})[-_.:]?(\\d{2})[-_.:]?(\\d{2})(?!\\d{1,2}(?:\\D|$))");

    private static final int MAX_MONTH = 12;
    private static final int MAX_DAY = 31;
    private static final int MAX_HOUR = 23;
    private static final int MAX_MINUTE = 59;
    private static final int MAX_SECOND = 59;

    /**
     * Reads the date and time of a path.
     *
     * @param path the path.
     * @return the date and time, or null if the path holds none.
     */
    DateTimeMetadata getDateTimeMetadata(String path) {
        if (path == null) {
            return null;
        }
        Matcher matcher = DATE_TIME.matcher(path);
        Long found = null;
        int start = 0;
        while (start < path.length() && matcher.find(start)) {
            Long time = toTime(matcher);
            if (time != null) {
                found = time;
            }
            start = matcher.start() + 1;
        }
        return found == null ? null
                : new DateTimeMetadata(DateType.FILE_NAME, found,
                        DateTimeMetadata.INVALID_OFFSET_TIME);
    }

    private static Long toTime(Matcher matcher) {
        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2));
        int day = Integer.parseInt(matcher.group(3));
        int hour = Integer.parseInt(matcher.group(4));
        int minute = Integer.parseInt(matcher.group(5));
        int second = Integer.parseInt(matcher.group(6));
        if (month < 1 || month > MAX_MONTH || day < 1 || day > MAX_DAY || hour > MAX_HOUR
                || minute > MAX_MINUTE || second > MAX_SECOND) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        try {
            return calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            // A day the month does not have, such as 20190230.
            return null;
        }
    }
}
