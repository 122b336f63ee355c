/*
 * Maps the stored attributes of an Item into the values for one item row, covering dates, size,
 * location, file details, thumbnails, flags and the ms_ variants of content URL, date, size and
 * MIME type. The item is held by reference and read only when toContentValues runs, so the result
 * reflects its state at that moment. One column, content_url_hash, is filled without reading the
 * item at all.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps {@link Item} into {@link ContentValues}.
 */
public class ItemMapper implements Mappable {

    private final Item mItem;

    /**
     * Creates a new instance.
     * @param item the item to map.
     */
    public ItemMapper(Item item) {
        // There is no null check here, so a null item only fails later, with NullPointerException
        // at the first getter in toContentValues.
        mItem = item;
    }

    /**
     * content_url_hash is written through putEmptyString on every call, whatever the item holds,
     * so every mapping carries that column.
     */
    @Override
    public ContentValues toContentValues() {
        // Column names do not always match getter names: small_thumb_data takes getThumbData,
        // uploaded_date takes getUploadDate and item_meta_modified_date takes
        // getMetadataModifiedDate. When adding a field, check the getter as well as the key.
        return new ContentValuesGenerator()
                .putIfNotNull("data", mItem.getData())
                .putIfNotNull("item_date_added", mItem.getDateAdded())
                .putIfNotNull("item_date_modified", mItem.getDateModified())
                .putIfNotNull("item_date_taken", mItem.getDateTaken())
                .putIfNotNull("hash_code", mItem.getHashCode())
                .putIfNotNull("height", mItem.getHeight())
                .putIfNotNull("altitude", mItem.getAltitude())
                .putIfNotNull("latitude", mItem.getLatitude())
                .putIfNotNull("longitude", mItem.getLongitude())
                .putIfNotNull("mime_type", mItem.getMimeType())
                .putIfNotNull("item_online_id", mItem.getOnlineId())
                .putIfNotNull("rating", mItem.getRating())
                .putIfNotNull("orientation", mItem.getOrientation())
                .putIfNotNull("thumbnail_orientation", mItem.getThumbnailOrientation())
                .putIfNotNull("score", mItem.getScore())
                .putIfNotNull("small_thumb_data", mItem.getThumbData())
                .putIfNotNull("screen_thumb_data", mItem.getScreenThumbData())
                .putIfNotNull("item_title", mItem.getTitle())
                .putIfNotNull("user_id", mItem.getUserId())
                .putIfNotNull("visibility", mItem.getVisibility())
                .putIfNotNull("width", mItem.getWidth())
                .putIfNotNull("framing_info", mItem.getFramingInfo())
                .putIfNotNull("is_panoramic", mItem.isPanoramic())
                .putIfNotNull("content_modified_date", mItem.getContentModifiedDate())
                .putIfNotNull("uploaded_date", mItem.getUploadDate())
                .putIfNotNull("file_name", mItem.getFileName())
                .putIfNotNull("file_size", mItem.getFileSize())
                .putIfNotNull("is_original", mItem.isOriginal())
                .putIfNotNull("exists_locally", mItem.existsLocally())
                .putIfNotNull("item_meta_modified_date", mItem.getMetadataModifiedDate())
                .putIfNotNull("is_3d", mItem.is3d())
                .putIfNotNull("ms_content_url", mItem.getMsContentUrl())
                .putIfNotNull("ms_date_updated", mItem.getMsDateUpdated())
                .putIfNotNull("ms_height", mItem.getMsHeight())
                .putIfNotNull("ms_mime_type", mItem.getMsMimeType())
                .putIfNotNull("ms_width", mItem.getMsWidth())
                .putEmptyString("content_url_hash")
                .putIfNotNull("file_type", mItem.getFileType())
                .toContentValues();
    }
}
