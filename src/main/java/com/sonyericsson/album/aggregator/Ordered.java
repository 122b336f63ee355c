package com.sonyericsson.album.aggregator;

/**
 * JointAggregator sorts by this value with the largest first.
 */
public interface Ordered {

    /**
     * Gets the order of the given item.
     *
     * @return The order, or zero.
     */
    long getOrder();

}
