/*
 * Converts a Collection, held by reference and read only when toContentValues runs, into the
 * values for one collection row. Most columns carry a collection_ prefix, while the owner and
 * recipient count columns do not.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps {@link Collection} into {@link ContentValues}.
 */
public class CollectionMapper implements Mappable {

    private final Collection mCollection;

    /**
     * Creates a new instance.
     * @param collection the Collection.
     */
    public CollectionMapper(Collection collection) {
        mCollection = collection;
    }

    /**
     * Returns a new set of values on each call, so mapping the same collection twice gives two
     * separate objects.
     */
    @Override
    public ContentValues toContentValues() {
        // The owner is written twice: user_online_id comes from getOwnerOnlineId and user_id comes
        // from getUserId. A change to how owners are identified must update both lines.
        return new ContentValuesGenerator()
                .putIfNotNull("collection_online_id", mCollection.getOnlineId())
                .putIfNotNull("collection_date_created",
                        mCollection.getDateCreated())
                .putIfNotNull("collection_date_modified",
                        mCollection.getDateModified())
                .putIfNotNull("collection_description",
                        mCollection.getDescription())
                .putIfNotNull("collection_title", mCollection.getTitle())
                .putIfNotNull("collection_type", mCollection.getType())
                .putIfNotNull("user_online_id", mCollection.getOwnerOnlineId())
                .putIfNotNull("total_recipient_count",
                        mCollection.getRecipientsCount())
                .putIfNotNull("user_id", mCollection.getUserId())
                .toContentValues();
    }
}
