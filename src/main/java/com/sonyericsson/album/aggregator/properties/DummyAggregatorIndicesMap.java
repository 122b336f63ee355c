/*
 * Maps aggregator Indices to column names. ID, DATA, MIME_TYPE and HIGH_RES_URI use the names of
 * PropertyKeys constants, and the others use literal MediaStore-style names. These match the
 * columns HttpDataQueryExecutor puts in its one-row cursor, except ID and is_drm, which that
 * cursor does not provide.
 */
package com.sonyericsson.album.aggregator.properties;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;

/**
 * Indices names to use when mapping content type.
 */
public class DummyAggregatorIndicesMap extends IndicesMap {

    public DummyAggregatorIndicesMap() {
        put(Indices.ID, PropertyKeys.ID.name());
        put(Indices.DATA, PropertyKeys.FILE_PATH.name());
        put(Indices.MIME_TYPE, PropertyKeys.MIME_TYPE.name());
        put(Indices.HIGH_RES_URI, PropertyKeys.HIGH_RES_URI.name());
        put(Indices.MEDIA_TYPE, "media_type");
        put(Indices.DATE_MODIFIED, "date_modified");
        put(Indices.IS_DRM, "is_drm");
    }
}
