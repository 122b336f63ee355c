package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;
import com.sonyericsson.album.dlna.DlnaUtils;

/**
 * Mapping between projection column indices and names.
 */
public class DlnaIndicesMap extends IndicesMap {

    /**
     * Map DLNA column indices with column names.
     *
     * @param context The current context
     */
    public DlnaIndicesMap(Context context) {
        put(Indices.ID, "_id");
        put(Indices.DATE_TAKEN, "datetaken");
        put(Indices.MIME_TYPE, "mimetype");
        put(Indices.TITLE, "title");
        // DATA reads the thumbnail column, while HIGH_RES_URI reads "_data" for the full-size
        // item.
        put(Indices.DATA, DlnaUtils.getDlnaImageThumbnailColumn());
        put(Indices.HIGH_RES_URI, "_data");
        put(Indices.ITEM_TYPE, "class");
        // Download columns are mapped only for DLNA; the Remote Share map has none.
        put(Indices.IS_DOWNLOADABLE, "is_downloadable");
        put(Indices.DOWNLOAD_MIME_TYPE, "download_mimetype");
    }
}
