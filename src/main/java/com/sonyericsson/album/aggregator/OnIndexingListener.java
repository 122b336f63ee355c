package com.sonyericsson.album.aggregator;

/**
 * A listener for indexing progress.
 */
public interface OnIndexingListener {

    /**
     * Called when indexing has produced one item.
     *
     * @param order The order of the processed item.
     * @param counter The number of items previously indexed, counting from 0.
     */
    void onIndexed(long order, int counter);

    /**
     * Called when indexing is done.
     * @param counter The total number of items indexed.
     */
    void onIndexingDone(int counter);

}
