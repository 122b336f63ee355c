package com.sonyericsson.album.aggregator;

/**
 * Flags that can be passed to the AggregatorFactory to set some options for the Aggregator.
 */
public enum AggregatorFlags {
    /**
     * Flag for setting the debug mode so that some information is logged about aggregators and
     * their creations.
     */
    DEBUG
}
