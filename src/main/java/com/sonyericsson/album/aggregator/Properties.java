package com.sonyericsson.album.aggregator;

import com.sonyericsson.album.util.UriData;

public interface Properties {

    /**
     * Returns the array of source URIs.
     *
     * @return Array of source URIs.
     */
    UriData[] getBaseUris();

    /**
     * Returns the query data.
     *
     * @return The query data.
     */
    QueryData getQueryData();

    /**
     * Returns the {@link IndicesMap}.
     *
     * @return The {@link IndicesMap}.
     */
    IndicesMap getIndiceMap();

    /**
     * Returns the ValueTranslator.
     *
     * @return The ValueTranslator.
     */
    ValueTranslator getValueTranslator();

    /**
     * Returns the QueryExecutor.
     *
     * @return The QueryExecutor.
     */
    QueryExecutor getQueryExecutor();

    /**
     * Indice whose long value is used as the sort key across cursors.
     */
    Indices getOrderingIndice();

    /**
     * Built per cursor, because column positions depend on the concrete cursor's layout.
     */
    IndexTranslator buildTranslator(TinyCursor c);
}
