package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.provider.Mappable;

/**
 * Maps a collection recipient into {@link ContentValues}.
 */
public class RecipientsMapper implements Mappable {

    private final long mCollectionId;
    private final long mUserId;

    /**
     * Creates a new instance.
     * @param collectionId the collection id connected to the user.
     * @param userId the user id receiving the collection.
     */
    public RecipientsMapper(long collectionId, long userId) {
        mCollectionId = collectionId;
        mUserId = userId;
    }

    @Override
    public ContentValues toContentValues() {
        // Both ids are primitives, so both keys are always present, boxed to Long. A zero id is
        // stored as 0 and is not skipped.
        ContentValues contentValues = new ContentValues();
        contentValues.put("collection_id", mCollectionId);
        contentValues.put("user_id", mUserId);
        return contentValues;
    }
}
