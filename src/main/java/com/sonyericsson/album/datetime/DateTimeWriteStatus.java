package com.sonyericsson.album.datetime;

/**
 * Result status of write date time.
 */
public enum DateTimeWriteStatus {
    SUCCESS,
    /**
     * ContentDateTimeWriter tags completed writes with SUCCESS. Failure statuses come from the
     * write operator.
     */
    FAILED_RETRYABLE,
    FAILED_NOT_RETRYABLE,
}
