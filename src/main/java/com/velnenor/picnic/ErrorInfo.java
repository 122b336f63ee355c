package com.velnenor.picnic;

/**
 * This structure contains information about an error why a picnic task has failed.
 */
public class ErrorInfo {

    public enum ErrorTypes {
        UNRECOGNIZED_PROTOCOL,
        SHUTDOWN_PENDING,
        OUTOFMEMORY,
        HTTP_RESPONSE_ERROR,
        BAD_PATH,
        IO_ERROR,
        AUTH_ERROR,
        DATABASE_ERROR,
        DATABASE_LOCKED_ERROR,
        DRM_FACTORY_NOT_SET,
        DRM_STREAM_CONSTRUCTION,
        OPERATION_FAILED
    }

    /**
     * Only the type is final. Message and throwable are assigned solely by the chained
     * constructors, so all three are fixed once constructed.
     */
    private final ErrorTypes mErrorType;
    private String mMessage;
    private Throwable mThrowable;

    /**
     * Constructs a ErrorInfo object.
     *
     * @param errorType The type of error. Should not be null.
     */
    public ErrorInfo(ErrorTypes errorType) {
        mErrorType = errorType;
    }

    /**
     * Constructs a ErrorInfo object.
     *
     * @param errorType The type of error. Should not be null.
     * @param message Additional information about the error. Can be null.
     */
    public ErrorInfo(ErrorTypes errorType, String message) {
        this(errorType);
        mMessage = message;
    }

    /**
     * Constructs a ErrorInfo object.
     *
     * @param errorType The type of error. Should not be null.
     * @param message Additional information about the error. Can be null.
     * @param throwable The thrown exception, if any. Can be null.
     */
    public ErrorInfo(ErrorTypes errorType, String message, Throwable throwable) {
        // Chains through the two-argument constructor, which chains to the one-argument one, so
        // every path sets the type first.
        this(errorType, message);
        mThrowable = throwable;
    }

    /**
     * Returns the error type.
     *
     * @return The error type.
     */
    public ErrorTypes getErrorType() {
        return mErrorType;
    }

    /**
     * Returns additional information about the error.
     *
     * @return Additional information. Can be null.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns the thrown exception, if any.
     *
     * @return The thrown exception. Can be null.
     */
    public Throwable getThrowable() {
        return mThrowable;
    }

    @Override
    public String toString() {
        // Example: IO_ERROR with message "read failed" and a throwable gives "[IO_ERROR]: read
        // failed, Exception: " followed by the throwable's own message, which may print as null.
        StringBuilder builder  = new StringBuilder("[" + mErrorType + "]");

        if (mMessage != null) {
            builder.append(": " + mMessage);
        }

        if (mThrowable != null) {
            builder.append(", Exception: " + mThrowable.getMessage());
        }

        return builder.toString();
    }
}
