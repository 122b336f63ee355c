package com.sonyericsson.album.util;

import java.util.List;

/**
 * Base class for selection splitters {@link SelectionSplitter}.
 * Splits the provided list into batches of at most 500 items.
 */
public abstract class BaseSelectionSplitter<T> implements SelectionSplitter {

    /**
     * Holds the caller's list by reference, so later changes to it change the batch count and
     * bounds.
     */
    protected final List<T> mList;

    public BaseSelectionSplitter(List<T> items) {
        mList = items;
    }

    @Override
    public String getSelectionForBatch(int batchIndex) {
        // Valid indices run from 0 to getNbrOfBatches() − 1, so an empty list has no valid index
        // and always throws.
        if (batchIndex >= getNbrOfBatches() || batchIndex < 0) {
            throw new IllegalArgumentException("Invalid batch index " + batchIndex + " only "
                    + getNbrOfBatches() + " available.");
        }

        return getSelectionForBatchInternal(batchIndex);
    }

    /**
     * Calculates how many batches this object will contain
     * for the data with the given filter
     *
     * @return The number of batches.
     */
    @Override
    public int getNbrOfBatches() {
        int nbrOfItems = mList.size();
        // Ceiling division by 500, e.g. 1001 items give 2 + 1 = 3 batches, 500 give 1, and 0 give
        // 0.
        int nbrOfBatches = nbrOfItems / 500
                + (nbrOfItems % 500 != 0 && nbrOfItems > 0 ? 1 : 0);
        return nbrOfBatches;
    }

    @Override
    public int getCurrentBatchSizeFromIndex(int currentBatchIndex) {
        return getStopIndexForBatch(currentBatchIndex) - getStartIndexForBatch(currentBatchIndex);
    }

    /**
     * Get the selection for the given batch.
     *
     * @param currentBatchIndex the current batch selection, e.g. can be used to get the item selected by the batch index.
     */
    protected abstract String getSelectionForBatchInternal(int currentBatchIndex);

    /**
     * Return the correct index in the list on where the batch should start for the given batch index.
     *
     * @param currentBatchIndex the current batch.
     * @return The start index in the list.
     */
    protected int getStartIndexForBatch(int currentBatchIndex) {
        return currentBatchIndex * 500;
    }

    /**
     * @param currentBatchIndex the current batch.
     * @return Return the correct index in the list on where the batch should end for the given batch index.
     */
    protected int getStopIndexForBatch(int currentBatchIndex) {
        // The last batch is clamped to the list size, e.g. batch 2 of 1001 items ends at 1001, not
        // 1500.
        return Math.min(mList.size(), (currentBatchIndex + 1) * 500);
    }
}
