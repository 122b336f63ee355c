package com.sonyericsson.album.io;

/**
 * Data class providing progress state of a I/O operation.
 */
public abstract class OperationProgress {
    private final OperationType mType;
    /**
     * Fixed at construction. Completed and failed counts are not checked against it.
     */
    private final int mTotalCount;
    private int mCompletedCount;
    /**
     * Starts at 0 in both constructors.
     */
    private int mFailedCount;

    /**
     * Initiates a progress state with a total count.
     *
     * @param operationType The type of I/O operation.
     * @param totalCount The total count of the I/O operation.
     */
    protected OperationProgress(final OperationType operationType, final int totalCount) {
        this(operationType, totalCount, 0);
    }

    /**
     * Initiates a progress state with total count and completed count.
     *
     * @param operationType The type of I/O operation.
     * @param totalCount The total count of the I/O operation.
     * @param completedCount The completed part so far.
     */
    protected OperationProgress(final OperationType operationType, final int totalCount,
                                final int completedCount) {
        mType = operationType;
        mTotalCount = totalCount;
        mCompletedCount = completedCount;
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
     * Gets the total amount of items that will be processed during the operation.
     *
     * @return The total amount of items.
     */
    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * Increases the completed count by the specified {@code increment}.
     *
     * @param increment The value to increase by.
     */
    public void incrementCompletedCountBy(final int increment) {
        // No range check. Negative increments are accepted, and the value can leave 0 to the
        // total.
        mCompletedCount += increment;
    }

    /**
     * Sets the completed count.
     *
     * @param count The number of items completed.
     */
    public void setCompletedCount(final int count) {
        // Replaces the count as given, without clamping to the total.
        mCompletedCount = count;
    }

    /**
     * Gets the number of completed items of the operation.
     * <br>
     * This value should be in the range of [0..{@link #getTotalCount()}].
     *
     * @return The number of completed items.
     */
    public int getCompletedCount() {
        return mCompletedCount;
    }

    /**
     * Increases the failed count by the specified {@code increment}.
     *
     * @param increment The value to increase by.
     */
    public void incrementFailedCountBy(final int increment) {
        // Tracked apart from the completed count. A failed item is not counted as completed here.
        mFailedCount += increment;
    }

    /**
     * Sets the number of failed operations.
     *
     * @param failedCount The number of failed operations.
     */
    public void setFailedCount(final int failedCount) {
        mFailedCount = failedCount;
    }

    /**
     * Gets the total number of failed items in the operation.
     *
     * @return The number of failed items.
     */
    public int getFailedCount() {
        return mFailedCount;
    }
}
