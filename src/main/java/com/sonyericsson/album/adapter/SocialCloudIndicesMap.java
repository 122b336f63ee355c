package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;

/**
 * This class defines mapping between the aggregator indices and Social Cloud table columns.
 */
public class SocialCloudIndicesMap extends IndicesMap {

    /**
     * Creates a new instance of SocialCloudIndicesMap. Fill it with the column mappings.
     *
     */
    public SocialCloudIndicesMap() {
        put(Indices.ID, "_id");
        put(Indices.DATE_MODIFIED, "photo_date_modified");
        put(Indices.DATE_TAKEN, "photo_date_taken");
        put(Indices.MIME_TYPE, "mime_type");
        put(Indices.ORIENTATION, "orientation");
        // DATA maps to the thumbnail column; the full image is reached through HIGH_RES_URI.
        put(Indices.DATA, "thumb_data");
        put(Indices.HIGH_RES_URI, "image_url");
        put(Indices.CONTENT_URL, "content_url");
        put(Indices.WIDTH, "width");
        put(Indices.HEIGHT, "height");
        put(Indices.MEDIA_ONLINE_ID, "external_id");
        put(Indices.TITLE, "photo_title");


        // Album indices reuse the item columns _id and external_id, so album and item ids read the
        // same values from a row.
        put(Indices.ALBUM_ID, "_id");
        put(Indices.ALBUM_ONLINE_ID, "external_id");
        put(Indices.ICON_URI, "owner_thumb");
        put(Indices.USER_NAME, "owner_name");
    }
}
