package com.sonyericsson.album.io;

/**
 * Data class for the result of a completed I/O operation.
 */
public abstract class OperationResult<Status> {
    private final OperationType mType;
    /**
     * Stays null until setStatus is called.
     */
    private Status mStatus;

    /**
     * Initiates an I/O result with the specified type.
     *
     * @param operationType The type of the I/O operation.
     */
    protected OperationResult(final OperationType operationType) {
        mType = operationType;
    }

    /**
     * Gets the type of I/O operation.
     *
     * @return The type of the associated I/O operation.
     */
    public OperationType getType() {
        return mType;
    }

    /**
     * Sets status of the result.
     *
     * @param status The value to be set.
     */
    void setStatus(final Status status) {
        mStatus = status;
    }

    /**
     * Retrieves the status of this I/O operation.
     *
     * @return The status.
     */
    public Status getStatus() {
        return mStatus;
    }
}
