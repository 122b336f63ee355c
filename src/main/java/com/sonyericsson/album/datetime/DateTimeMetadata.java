package com.sonyericsson.album.datetime;

/**
 * Immutable date time value from one source, tagged with the DateType it was read from.
 */
public class DateTimeMetadata {

    /**
     * Marks an unknown time zone offset, so a real offset of exactly -1 ms cannot be represented.
     */
    public static final long INVALID_OFFSET_TIME = -1;

    private final DateType mDateType;
    private final long mUtcTimeMillis;
    private final long mTimeOffsetMillis;

    /**
     * utcTimeMillis is epoch milliseconds. timeOffsetMillis is local minus UTC, e.g. +9 h is
     * 32400000.
     */
    public DateTimeMetadata(DateType dateType, long utcTimeMillis, long timeOffsetMillis) {
        mDateType = dateType;
        mUtcTimeMillis = utcTimeMillis;
        mTimeOffsetMillis = timeOffsetMillis;
    }

    /**
     * The corresponding date description type of this {@link DateTimeMetadata}.
     *
     * @return the date description type enum of this {@link DateTimeMetadata}.
     */
    public DateType getDateType() {
        return mDateType;
    }

    /**
     * Returns the date time.
     * Time passed since 1970-01-01 00:00:00 UTC.
     * The unit is msec.
     *
     * @return the date time[msec].
     */
    public long getUtcTime() {
        return mUtcTimeMillis;
    }

    /**
     * Returns the time offset from UTC.
     * The unit is msec.
     *
     * @return the time offset from UTC[msec]. If the time zone was unknown, INVALID_OFFSET_TIME.
     */
    public long getTimeOffset() {
        return mTimeOffsetMillis;
    }
}
