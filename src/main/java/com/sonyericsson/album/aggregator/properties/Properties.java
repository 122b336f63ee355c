/*
 * Describes one content source: its base URIs, the column mapping and ordering field, and the
 * query data, executor and value translator used to read it.
 */
package com.sonyericsson.album.aggregator.properties;

import com.sonyericsson.album.util.UriData;

public interface Properties {

    public IndexTranslator buildTranslator(TinyCursor cursor);

    public UriData[] getBaseUris();

    public IndicesMap getIndiceMap();

    public Indices getOrderingIndice();

    public QueryData getQueryData();

    public QueryExecutor getQueryExecutor();

    public ValueTranslator getValueTranslator();

}
