/*
 * Maps a User into the values for one user row, reading the object at the moment toContentValues
 * runs.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.persister.mapper;

import android.content.ContentValues;

import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.provider.ContentValuesGenerator;
import com.sonyericsson.album.provider.Mappable;

/**
 * Maps {@link User} into {@link ContentValues}.
 */
public class UserMapper implements Mappable {

    private final User mUser;

    /**
     * Creates a new instance.
     * @param user the User.
     */
    public UserMapper(User user) {
        // The user is stored without a null check, so a null user throws NullPointerException at
        // getName in toContentValues.
        mUser = user;
    }

    @Override
    public ContentValues toContentValues() {
        // The user's getDbId is written to _id, the same value AccountUserMapper writes to
        // user_id, so the two rows link through it. A change to that source in one mapper must be
        // matched in the other.
        return new ContentValuesGenerator()
                .putIfNotNull("name", mUser.getName())
                .putIfNotNull("email", mUser.getEmail())
                .putIfNotNull("_id", mUser.getDbId())
                .putIfNotNull("country_code", mUser.getCountryCode())
                .putIfNotNull("language_code", mUser.getLanguageCode())
                .putIfNotNull("account_type", mUser.getAccountType())
                .putIfNotNull("account_status", mUser.getAccountStatus())
                .putIfNotNull("avatar_url_date_modified",
                        mUser.getAvatarDateUpdated())
                .putIfNotNull("user_online_id", mUser.getOnlineId())
                .toContentValues();
    }
}
