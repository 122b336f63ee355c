/*
 * Maps aggregator indices to column names for a source other than the media store. ID, DATA,
 * MIME_TYPE and HIGH_RES_URI use PropertyKeys enum names, with DATA holding the file path, while
 * media type, modification date and DRM flag keep media store column names.
 */
package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;
import com.sonyericsson.album.aggregator.properties.PropertyKeys;

public class DummyAggregatorIndicesMap extends IndicesMap {

    public DummyAggregatorIndicesMap() {
        put(Indices.ID, PropertyKeys.ID.name());
        put(Indices.DATA, PropertyKeys.FILE_PATH.name()); //represent file path
        put(Indices.MIME_TYPE, PropertyKeys.MIME_TYPE.name());
        put(Indices.HIGH_RES_URI, PropertyKeys.HIGH_RES_URI.name());
        put(Indices.MEDIA_TYPE, "media_type");
        put(Indices.DATE_MODIFIED, "date_modified");
        put(Indices.IS_DRM, "is_drm");
    }
}
