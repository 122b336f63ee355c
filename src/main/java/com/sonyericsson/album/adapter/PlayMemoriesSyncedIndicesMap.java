/*
 * Maps each aggregator index to its column name in the synced PlayMemories Online item source. All
 * of the mappings are fixed in the constructor, one put per index.
 */
package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;

/**
 * This class keeps the projection maps of non-local PlayMemories Online items.
 */
public class PlayMemoriesSyncedIndicesMap extends IndicesMap {

    public PlayMemoriesSyncedIndicesMap() {
        put(Indices.ID, "_id");
        put(Indices.CONTENT_URL, "data");
        // DATA and HIGH_RES_URI both read the ms_content_url column, while CONTENT_URL reads the
        // column named data.
        put(Indices.DATA, "ms_content_url");
        put(Indices.DATE_MODIFIED, "ms_date_updated");
        put(Indices.DATE_TAKEN, "item_date_taken");
        put(Indices.EXIST_LOCALLY, "exists_locally");
        put(Indices.FILE_HASH, "hash_code");
        put(Indices.FILE_NAME, "file_name");
        put(Indices.HEIGHT, "ms_height");
        put(Indices.HIGH_RES_URI, "ms_content_url");
        put(Indices.ICON_DATE_CHANGED, "avatar_url_date_modified");
        put(Indices.IS_ORIGINAL, "is_original");
        put(Indices.IS_PRIVATE, "is_private");
        put(Indices.LATITUDE, "latitude");
        put(Indices.LONGITUDE, "longitude");
        put(Indices.MEDIA_ONLINE_ID, "item_online_id");
        put(Indices.MIME_TYPE, "ms_mime_type");
        put(Indices.ORIENTATION, "orientation");
        put(Indices.TITLE, "item_title");
        put(Indices.USER_NAME, "name");
        put(Indices.USER_ONLINE_ID, "user_online_id");
        put(Indices.USER_RATING, "rating");
        put(Indices.WIDTH, "ms_width");
        put(Indices.FILE_TYPE, "file_type");
    }

}
