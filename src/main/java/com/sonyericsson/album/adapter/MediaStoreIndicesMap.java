/*
 * Maps each aggregator index to the media store column it reads from, filled in the constructor so
 * subclasses can call put afterwards to replace single entries.
 */
package com.sonyericsson.album.adapter;

import android.annotation.SuppressLint;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;

/**
 * A {@link IndicesMap} for media store columns.
 */
public class MediaStoreIndicesMap extends IndicesMap {

    @SuppressLint("InlinedApi")
    public MediaStoreIndicesMap() {
        put(Indices.ID, "_id");
        put(Indices.DATE_MODIFIED, "date_modified");
        put(Indices.DATE_TAKEN, "datetaken");
        put(Indices.IS_DRM, "is_drm");
        put(Indices.LATITUDE, "latitude");
        put(Indices.LONGITUDE, "longitude");
        put(Indices.MIME_TYPE, "mime_type");
        put(Indices.ORIENTATION, "orientation");
        put(Indices.DATA, "_data");
        put(Indices.MEDIA_TYPE, "media_type");
        put(Indices.WIDTH, "width");
        put(Indices.HEIGHT, "height");
        // somctype is the default FILE_TYPE column; ManualBurstIndicesMap and PdcIndicesMap
        // replace it.
        put(Indices.FILE_TYPE, "somctype");
        put(Indices.BUCKET_ID, "bucket_id");
        // IDENTITY reuses date_modified, so two indices read the same column.
        put(Indices.IDENTITY, "date_modified");
        put(Indices.USER_RATING, "userrating");
        put(Indices.FILE_HASH, "somchash");
        put(Indices.SIZE, "_size");
        put(Indices.DURATION, "duration");
        put(Indices.IS_PRIVATE, "isprivate");
        put(Indices.IS_HDR, "is_hdr");
    }

}
