/*
 * Holds a user profile as parsed from JSON: names, email, country and language codes, account type
 * and status, user id, avatar update date, sync type, storage used and limit, and an image content
 * threshold. Unlike the plain user model, it carries email, avatar, storage and sync data. Getters
 * return each field unchanged.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get user me response model class.
 */
public class GetUserMeResponse {

    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    @SerializedName("avatar_update_date")
    private String mAvatarDateUpdated;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("country")
    private String mCountryCode;

    @SerializedName("language")
    private String mLanguageCode;

    @SerializedName("account_type")
    private String mAccountType;

    @SerializedName("account_status")
    private String mAccountStatus;

    @SerializedName("user_id")
    private String mOnlineId;

    /**
     * The storage figures and the threshold are boxed Longs, not longs, so a key that is absent
     * leaves the field null; callers must check before unboxing to avoid a NullPointerException.
     */
    @SerializedName("used_space")
    private Long mStorageSize;

    @SerializedName("max_storage")
    private Long mStorageLimit;

    @SerializedName("sync_type")
    private String mSyncType;

    @SerializedName("image_content_threshold")
    private Long mContentThreshold;

    /**
     * Get user id
     * @return mOnlineId user id
     */
    public String getOnlineId() {
        return mOnlineId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getAvatarDateUpdated() {
        return mAvatarDateUpdated;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public String getAccountStatus() {
        return mAccountStatus;
    }

    public Long getStorageSize() {
        return mStorageSize;
    }

    public Long getStorageLimit() {
        return mStorageLimit;
    }

    public String getSyncType() {
        return mSyncType;
    }

    public Long getContentThreshold() {
        return mContentThreshold;
    }
}
