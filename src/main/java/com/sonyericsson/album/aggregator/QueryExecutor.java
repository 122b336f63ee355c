package com.sonyericsson.album.aggregator;

import android.content.ContentResolver;
import android.os.CancellationSignal;

/**
 * Runs one QueryData against a ContentResolver and wraps the result as a TinyCursor.
 */
public interface QueryExecutor {

    /**
     * Query the CR.
     *
     * @param cr The {@link ContentResolver}.
     * @param query The query.
     * @param cancellationSignal CancellationSignal object for cancel query.
     * @return A TinyCursor which follows the rules for
     *         {@link AlbumAggregatorFactory#getAggregator(com.sonyericsson.album.util.UriData, android.os.Bundle)}.
     * @throws AggregatorException If query fails for any reason.
     */
    TinyCursor query(ContentResolver cr, QueryData query, CancellationSignal cancellationSignal)
            throws AggregatorException;

    /**
     * Redeclared as part of the contract. Object's versions still satisfy the compiler, so an
     * executor meant to compare by value must override both.
     */
    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

}
