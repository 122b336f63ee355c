/*
 * Maps aggregator Indices keys to the column names of online media cursors: media fields, owner
 * details, plugin capability flags, and album and plugin identifiers.
 */
package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;

/**
 * For use with querying the media content.
 * Indices only requires mapping for content which is directly accessed using the Indices
 */
public class OnlineIndicesMap extends IndicesMap {
    public OnlineIndicesMap() {
        put(Indices.ID, "_id");
        put(Indices.DATE_MODIFIED, "date_updated");
        put(Indices.DATE_TAKEN, "date_created");
        put(Indices.MIME_TYPE, "mime_type");
        put(Indices.ORIENTATION, "rotation");
        put(Indices.DATA, "thumb_url");
        put(Indices.HIGH_RES_URI, "image_url");
        put(Indices.CONTENT_URL, "content_url");
        put(Indices.WIDTH, "width");
        put(Indices.HEIGHT, "height");
        put(Indices.SUPPORTS_DELETE, "supports_delete");
        put(Indices.SUPPORTS_ADD_TO_ALBUM, "supports_add_to_album");

        put(Indices.USER_NAME, "owner_name");
        put(Indices.TITLE, "title");
        put(Indices.ALBUM_ID, "ref_album");
        // album_online_id, plugin_online_id and media_online_id are not table columns but the AS
        // aliases in SocialListAdapter's DEFAULT_PROJECTION_PHOTOS, so renaming either side breaks
        // lookups on cursors built from that projection.
        put(Indices.ALBUM_ONLINE_ID, "album_online_id");
        put(Indices.PLUGIN_ONLINE_ID, "plugin_online_id");
        put(Indices.MEDIA_ONLINE_ID, "media_online_id");
        put(Indices.ICON_URI, "owner_thumb");
        // type is the Albums table column that the same projection pulls in.
        put(Indices.ALBUM_ONLINE_TYPE, "type");
    }
}
