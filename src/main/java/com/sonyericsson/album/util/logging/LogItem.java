package com.sonyericsson.album.util.logging;

/**
 * Internal class for PerformanceLog messages. Internal container class used only by
 * {@link PerformanceLog}.
 */
public class LogItem {

    /** Start time message index */
    public static final int START_MESSAGE = 0;

    /** Stop time message index */
    public static final int STOP_MESSAGE = 1;

    /** Tag for log running, used as key in PerformanceLog's Items HashMap */
    protected String mId;

    /** Starting time of this log run */
    protected long mStartTime;

    /**
     * Stop time, value copied from value on Items HashMap on run stop call
     * or -1 if no stop is called
     */
    protected long mStopTime;

    /** Enumeration id used for listing logrun with appearance id */
    protected int mRunId;

    /**
     * String array containing messages, [0] start message, [1] stop message.
     */
    protected String[] mMessage;

    /**
     * Main log item constructor.
     *
     * @param id Unique string id, used as container key.
     * @param runId Enumeration number, used in appearance order listing order of logs.
     * @param message Start time message or null.
     * @param startTime System.uptimeMillis formatted start time value.
     */
    protected LogItem(final String id, final int runId, final String message, final long startTime) {
        // init() must run first. It allocates the two-slot message array before the start message
        // is stored, and it leaves mStopTime at VALUE_NOT_SET_IX, which marks the run as not yet
        // stopped.
        init();
        mId = id;
        mStartTime = startTime;
        mMessage[LogItem.START_MESSAGE] = message;
        mRunId = runId;
    }

    /**
     * Inits variables to default values.
     */
    private void init() {
        // Slot 0 holds the start message and slot 1 the stop message, matching START_MESSAGE and
        // STOP_MESSAGE.
        mMessage = new String[2];
        mStartTime = LogUtil.VALUE_NOT_SET_IX;
        mStopTime = LogUtil.VALUE_NOT_SET_IX;
    }
}
