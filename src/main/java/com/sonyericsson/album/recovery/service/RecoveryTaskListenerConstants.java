package com.sonyericsson.album.recovery.service;

/**
 * Class which contains constants used by recovery task listeners
 */
public class RecoveryTaskListenerConstants {

    /**
     * Failed reason indicating the recovery task failed because its input is invalid
     */
    public static final int FAILED_REASON_INVALID = 0;

    /**
     * Failed reason indicating the recovery task was canceled
     */
    public static final int FAILED_REASON_CANCELED = 2;

    /**
     * Failed reason indicating an error has happened
     */
    public static final int FAILED_REASON_ERROR = 1;

    /**
     * Extra key for progress updates indicating the number of items which are already processed
     */
    public static final String PROGRESS_UPDATE_COMPLETED_COUNT_KEY = "progress_update_completed_count_key";

    /**
     * Extra key for progress updates indicating the completed time
     */
    public static final String PROGRESS_UPDATE_COMPLETED_TIME_KEY = "progress_update_completed_time_key";

}
