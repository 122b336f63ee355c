package com.sonyericsson.album.datetime;

/**
 * The date description type of DateTimeMetadata
 */
public enum DateType {

    @SuppressWarnings("unused")
    EXIF(1),

    FILE_NAME(2),

    @SuppressWarnings("unused")
    MEDIA_STORE_DATE_MODIFIED(3),

    @SuppressWarnings("unused")
    MEDIA_STORE_DATE_TAKEN(4),

    @SuppressWarnings("unused")
    OTHER(5);

    private final int mPriority;

    /**
     * Each constant has a distinct priority, from 1 (EXIF) to 5 (OTHER), held independently of
     * declaration order.
     */
    DateType(int priority) {
        mPriority = priority;
    }

    /**
     * Get priority level of DateType.
     *
     * @return priority level of DateType.
     */
    public int getPriority() {
        return mPriority;
    }
}
