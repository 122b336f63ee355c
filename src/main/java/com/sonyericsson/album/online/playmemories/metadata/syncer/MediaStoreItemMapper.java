/*
 * Turns a MediaStoreItem into ContentValues for a MediaStore update, carrying over only those of
 * its rating, orientation, file size, longitude and latitude that are non-null.
 */
package com.sonyericsson.album.online.playmemories.metadata.syncer;

import android.content.ContentValues;

import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Mapper class for transfer object of local metadata.
 */
class MediaStoreItemMapper implements Mappable {

    /**
     * Held by reference and read only in toContentValues, so setter calls made on the item before
     * that call are reflected.
     */
    private final MediaStoreItem mMediaStoreItem;

    /**
     * Constructor.
     *
     * @param mediaStoreItem Object holding all meta data.
     */
    public MediaStoreItemMapper(final MediaStoreItem mediaStoreItem) {
        mMediaStoreItem = mediaStoreItem;
    }

    @Override
    public ContentValues toContentValues() {
        // When all five fields are null the result is empty, and getUpdateOperation then builds no
        // update for the item.
        return new ContentValuesGenerator()
                .putIfNotNull("userrating", mMediaStoreItem.getRating())
                .putIfNotNull("orientation", mMediaStoreItem.getOrientation())
                .putIfNotNull("_size", mMediaStoreItem.getFileSize())
                .putIfNotNull("longitude", mMediaStoreItem.getLongitude())
                .putIfNotNull("latitude", mMediaStoreItem.getLatitude())
                .toContentValues();
    }

}
