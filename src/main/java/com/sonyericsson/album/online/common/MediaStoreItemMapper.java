package com.sonyericsson.album.online.common;

import android.content.ContentValues;

import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Class that maps data from a {@link MediaStoreItem} to {@link ContentValues}.
 */
class MediaStoreItemMapper implements Mappable {
    /**
     * Each call to toContentValues reads this item's current getter values.
     */
    private final MediaStoreItem mMediaStoreItem;

    /**
     * Creates a MediaStoreItemMapper, that given a {@link MediaStoreItem} can produce
     * {@link ContentValues}.
     * @param mediaStoreItem The media store item to map.
     */
    public MediaStoreItemMapper(MediaStoreItem mediaStoreItem) {
        mMediaStoreItem = mediaStoreItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentValues toContentValues() {
        ContentValuesGenerator generator = new ContentValuesGenerator();
        // Without a rating, is_favorite is left out instead of being derived. Only the favorite
        // flag from the score is mapped, never the score itself.
        if (mMediaStoreItem.getRating() != null) {
            generator.putIfNotNull("is_favorite", Ratings.fromScore(mMediaStoreItem.getRating())
                    .isFavorite());
        }
        // Every remaining column goes through putIfNotNull, so which keys appear depends on the
        // values the item holds.
        generator.putIfNotNull("orientation", mMediaStoreItem.getOrientation());
        generator.putIfNotNull("_size", mMediaStoreItem.getFileSize());
        generator.putIfNotNull("longitude", mMediaStoreItem.getLongitude());
        generator.putIfNotNull("latitude", mMediaStoreItem.getLatitude());
        generator.putIfNotNull("isprivate", mMediaStoreItem.isPrivate());
        return generator.toContentValues();
    }

}
