package com.sonyericsson.album.common.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Provides an utility to handle about date/time.
 */
public class DateTimeUtil {

    /**
     * A value of invalid time offset.
     */
    public static long INVALID_OFFSET = -1;

    /**
     * Converts time offset from string format to millisecond format.
     * @param time A date/time offset in string format.
     * @return A date/time offset in milliseconds.
     */
    public static long convertTimeOffsetStringToMillis(String time) {
        // Expects "[+-]HH:MM". Long.parseLong accepts a leading sign, so "+05:30" and "-05:30"
        // both parse.
        if (time == null || time.isEmpty()) {
            return INVALID_OFFSET;
        }
        String[] arr = time.split(":", 0);
        if (arr.length < 2) {
            return INVALID_OFFSET;
        }
        try {
            long h = TimeUnit.HOURS.toMillis(Long.parseLong(arr[0]));
            long m = TimeUnit.MINUTES.toMillis(Long.parseLong(arr[1]));
            // Minutes take the sign of the hours. "-05:30" gives -5h - 30m = -19,800,000 ms, and
            // "+05:30" gives 19,800,000 ms.
            return arr[0].startsWith("-") ? (h - m) : (h + m);
        } catch (NumberFormatException e) {
            return INVALID_OFFSET;
        }
    }

    /**
     * Converts time offset from millisecond format to string format.
     * @param time A date/time offset in millisecond format.
     * @return A date/time offset in string format.
     */
    public static String convertTimeOffsetMillisToString(long time) {
        boolean signs = false;
        if (time < 0) {
             signs = true;
        }

        // The magnitude is formatted and the sign is put in front. Leftover seconds are dropped,
        // so -19,800,000 ms becomes "-05:30".
        time = Math.abs(time);
        long h = TimeUnit.MILLISECONDS.toHours(time);
        long m = TimeUnit.MILLISECONDS.toMinutes(time - TimeUnit.HOURS.toMillis(h));

        return (signs ? "-" : "+") + String.format(Locale.US, "%02d:%02d", h, m);
    }

    /**
     * Checks whether the value of the input time offset is available.
     * @param time A date/time offset
     * @return TRUE, if input time offset in range -14:00 to 14:00
     * and time offset is dividable by 15 minutes.
     * FALSE, we must handle it as the invalid one.
     */
    public static boolean IsAvailableOffsetTime(long time) {
        boolean isInRange = false;
        boolean isDividable15min = false;
        // 50400 * 1000 ms is 14 hours and 15 * 60 * 1000 is 900,000 ms. For example +05:45 =
        // 20,700,000 ms = 23 quarters, so it passes. INVALID_OFFSET (-1) always fails the
        // 15-minute test.
        time = Math.abs(time);
        // available value is -14:00 to 14:00.
        isInRange = time <= 50400 * 1000;
        // time offset is difinitely dividable by 15 minutes.
        isDividable15min = (time % (15 * 60 * 1000)) == 0;
        return isInRange ? isDividable15min : false;
    }
}
