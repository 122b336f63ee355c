package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;

/**
 * Mapping between projection column indices and names for RemoteShare.
 */
public class RemoteShareIndicesMap extends IndicesMap {
    /**
     * Map RemoteShare column indices with column names.
     */
    public RemoteShareIndicesMap() {
        put(Indices.ID, "_id");
        // DATE_TAKEN and DATE_MODIFIED both read "modified_date", so the date taken is the
        // modification time.
        put(Indices.DATE_TAKEN, "modified_date");
        put(Indices.DATE_MODIFIED, "modified_date");
        put(Indices.MIME_TYPE, "mime_type");
        put(Indices.TITLE, "title");
        put(Indices.DATA, "data");
        // The same "data" column serves as both the thumbnail source and the high-resolution URI.
        put(Indices.HIGH_RES_URI, "data");
        put(Indices.ITEM_TYPE, "class");
    }
}
