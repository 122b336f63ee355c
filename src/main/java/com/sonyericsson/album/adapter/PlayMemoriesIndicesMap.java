/*
 * Maps each Indices key to the PlayMemories column that holds its value, with the whole table
 * filled once in the constructor through IndicesMap.put. The generic image keys point at thumbnail
 * columns: DATA maps to small_thumb_data and HIGH_RES_URI to screen_thumb_data, while the column
 * named data belongs to CONTENT_URL.
 */
package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.properties.Indices;
import com.sonyericsson.album.aggregator.properties.IndicesMap;

/**
 * A map from the values in {@link Indices} to the
 * PlayMemories database column names.
 */
public class PlayMemoriesIndicesMap extends IndicesMap {

    /**
     * Sets up the internal <item, column> map.
     */
    public PlayMemoriesIndicesMap() {
        put(Indices.ID, "_id");
        put(Indices.ALBUM_ID, "collection_id");
        // CONTENT_URL, not DATA, reads the data column. Swapping the two would make cover items
        // use the content URL as their low-resolution path.
        put(Indices.CONTENT_URL, "data");
        put(Indices.DATA, "small_thumb_data");
        put(Indices.DATE_MODIFIED, "item_date_modified");
        put(Indices.DATE_TAKEN, "item_date_taken");
        put(Indices.EXIST_LOCALLY, "exists_locally");
        put(Indices.FILE_HASH, "hash_code");
        put(Indices.FILE_NAME, "file_name");
        put(Indices.SIZE, "file_size");
        put(Indices.HEIGHT, "height");
        put(Indices.HIGH_RES_URI, "screen_thumb_data");
        put(Indices.ICON_DATE_CHANGED, "avatar_url_date_modified");
        put(Indices.IS_PRIVATE, "is_private");
        put(Indices.LATITUDE, "latitude");
        put(Indices.LONGITUDE, "longitude");
        put(Indices.MEDIA_ONLINE_ID, "item_online_id");
        put(Indices.MIME_TYPE, "mime_type");
        // Orientation comes from the thumbnail's orientation column, matching the thumbnail
        // columns used for DATA and HIGH_RES_URI.
        put(Indices.ORIENTATION, "thumbnail_orientation");
        put(Indices.USER_RATING, "rating");
        put(Indices.USER_NAME, "name");
        put(Indices.USER_ONLINE_ID, "user_online_id");
        put(Indices.TITLE, "item_title");
        put(Indices.WIDTH, "width");
        put(Indices.FILE_TYPE, "file_type");
    }
}
