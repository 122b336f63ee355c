/*
 * Builds a SQL selection on the datetaken column covering one day: the current date shifted by
 * year and month offsets, from midnight to the next midnight, in epoch milliseconds and the
 * default time zone.
 */
package com.sonyericsson.album.banner.aggregator;

import java.util.Calendar;
import java.util.TimeZone;

final class DateQueryHelper {
    private DateQueryHelper() {
    }

    static String createDateSpanSelection(int yearOffset, int monthOffset) {
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(tz);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        // Zeroing the hour after clearing the smaller fields puts the calendar at local midnight
        // today.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.YEAR, yearOffset);
        calendar.add(Calendar.MONTH, monthOffset);
        long start = calendar.getTimeInMillis();
        // For offsets -1 and 0 the span runs from midnight on this date a year ago to midnight the
        // next day; BETWEEN includes both ends.
        calendar.add(Calendar.DATE, 1);
        long end = calendar.getTimeInMillis();
        StringBuilder builder = new StringBuilder();
        builder.append("datetaken")
                .append(" BETWEEN ")
                .append(start)
                .append(" AND ")
                .append(end);
        return builder.toString();
    }
}
