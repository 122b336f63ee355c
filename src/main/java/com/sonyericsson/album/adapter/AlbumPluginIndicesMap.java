package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;

/**
 * For use with querying the main album content.
 * Indices only requires mapping for content which is directly accessed using the Indices
 */
public class AlbumPluginIndicesMap extends IndicesMap {
    /**
     * Maps each generic index to this content's column name. DATA is read from the thumbnail URL
     * column, while HIGH_RES_URI points to the full image URL column.
     */
    public AlbumPluginIndicesMap() {
        put(Indices.DATA, "thumb_url");
        put(Indices.HIGH_RES_URI, "image_url");
        put(Indices.MIME_TYPE, "mime_type");
        put(Indices.ORIENTATION, "rotation");
        put(Indices.DATE_MODIFIED, "date_updated");
        put(Indices.DATE_TAKEN, "date_created");
        put(Indices.TITLE, "title");
        put(Indices.ICON_URI, "owner_thumb");
        put(Indices.USER_NAME, "owner_name");
        put(Indices.CONTENT_URL, "content_url");
    }
}
