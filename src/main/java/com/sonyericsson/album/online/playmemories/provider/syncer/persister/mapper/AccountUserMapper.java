/*
 * Builds the column values for one account user row from an AccountUser held by reference, reading
 * its getters only when toContentValues is called. Storage, sync and threshold fields copy
 * straight across, while the owning user is linked through that User's getDbId value.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps {@link AccountUser} into {@link ContentValues}.
 */
public class AccountUserMapper implements Mappable {

    private final AccountUser mAccountUser;

    /**
     * Creates a new instance.
     * @param accountUser the AccountUser.
     */
    public AccountUserMapper(AccountUser accountUser) {
        mAccountUser = accountUser;
    }

    @Override
    public ContentValues toContentValues() {
        // The user link calls getUser() and then getDbId(), so an AccountUser with no User throws
        // NullPointerException here; the user's db id must be set before mapping.
        return new ContentValuesGenerator()
                .putIfNotNull("storage_size", mAccountUser.getStorageSize())
                .putIfNotNull("sync_type", mAccountUser.getSyncType())
                .putIfNotNull("storage_limit", mAccountUser.getStorageLimit())
                .putIfNotNull("image_content_threshold",
                        mAccountUser.getContentThreshold())
                .putIfNotNull("items_last_updated_date",
                        mAccountUser.getItemsLastUpdatedDate())
                .putIfNotNull("user_id", mAccountUser.getUser().getDbId())
                .toContentValues();
    }
}
