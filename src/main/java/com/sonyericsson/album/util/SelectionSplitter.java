package com.sonyericsson.album.util;

/**
 * Interface used to know when to run multiple queries.
 */
public interface SelectionSplitter {

    /**
     * The maximum number of parameters allowed in a selection.
     */
    static final int BATCH_SIZE = 500;

    /**
     * Gets the current number of batches.
     * @return The number of batches.
     */
    int getNbrOfBatches();

    /**
     * Get the size of the current batch.
     * @param batch The current batch
     * @return The number of parameters in the batch.
     */
    int getCurrentBatchSizeFromIndex(int batch);

    /**
     * Gets the selection part for the current batch.
     * @param batch The current batch
     * @return Get the selection part to add as a parameter in a query.
     */
    String getSelectionForBatch(int batch);

}
