package com.sonyericsson.album.online.playmemories.provider.syncer;

/**
 * Class describing account user data i.e. info about account owner.
 */
public class AccountUser {

    /**
     * Account user id - used only internally in db operations as the account user id.
     */
    public static final long ACCOUNT_USER_ID = 0;

    /**
     * Every field is boxed and starts as null, meaning "not set". equals and hashCode handle null
     * explicitly.
     */
    private User mUser;
    private Long mStorageSize;
    private Long mStorageLimit;
    private Long mDbId;
    private Long mContentThreshold;
    private String mItemsLastUpdatedDate;
    private String mSyncType;

    /**
     * Get user representing account account user.
     * @return {@link User}
     */
    public User getUser() {
        return mUser;
    }

    /**
     * Size of content stored in storage of account user.
     * @return size in bytes
     */
    public Long getStorageSize() {
        return mStorageSize;
    }

    /**
     * Maximum size of storage of account user.
     * @return size in bytes
     */
    public Long getStorageLimit() {
        return mStorageLimit;
    }

    /**
     * Account user to store.
     * @param user {@link User}
     * @return account user to store.
     */
    public AccountUser setUser(final User user) {
        mUser = user;
        return this;
    }

    /**
     * Size of content stored in storage
     * @param size size in bytes.
     * @return account user to store.
     */
    public AccountUser setStorageSize(final Long size) {
        mStorageSize = size;
        return this;
    }

    /**
     * Maximum size of storage of account user.
     * @param limit size in bytes.
     * @return account user to store.
     */
    public AccountUser setStorageLimit(final Long limit) {
        mStorageLimit = limit;
        return this;
    }

    /**
     * Set database id of account user.
     * @param id account_user database id.
     * @return account user to store.
     */
    public AccountUser setDbId(final Long id) {
        mDbId = id;
        return this;
    }

    /**
     * Get database id of account user.
     * @return account_user database id as long.
     */
    public Long getDbId() {
        return mDbId;
    }

    /**
     * Get upload threshold for account user
     * @return threshold value in bytes
     */
    public Long getContentThreshold() {
        return mContentThreshold;
    }

    /**
     * Set upload threshold for account user
     *
     * @param contentThreshold threshold value in bytes
     * @return account user to store
     */
    public AccountUser setContentThreshold(final Long contentThreshold) {
        this.mContentThreshold = contentThreshold;
        return this;
    }

    /**
     * Get last updated date for account user (date of last updated item)
     *
     * @return last updated date
     */
    public String getItemsLastUpdatedDate() {
        return mItemsLastUpdatedDate;
    }

    /**
     * Set last updated time for account user (date of last updated item)
     *
     * @param itemsLastUpdatedDate last updated date
     * @return account user to store
     */
    public AccountUser setItemsLastUpdatedDate(final String itemsLastUpdatedDate) {
        this.mItemsLastUpdatedDate = itemsLastUpdatedDate;
        return this;
    }

    /**
     * Get the sync type chosen for the account (e.g. auto, or undefined before a choice).
     *
     * @return the sync type
     */
    public String getSyncType() {
        return mSyncType;
    }

    /**
     * Set the sync type chosen for the account.
     *
     * @param syncType the sync type
     * @return account user to store
     */
    public AccountUser setSyncType(final String syncType) {
        mSyncType = syncType;
        return this;
    }

    /**
     * True once setDbId has been given a non-null id. Calling setDbId(null) makes it false again.
     */
    public boolean hasDbId() {
        return mDbId != null;
    }

    /**
     * Covers the same four fields as equals: content threshold, storage limit, storage size and
     * user. The db id and the items-last-updated date are left out, so two instances that differ
     * only in those fields are equal. Keep the two methods listing the same fields, or hash-based
     * collections break.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mContentThreshold == null) ? 0 : mContentThreshold.hashCode());
        result = prime * result + ((mStorageLimit == null) ? 0 : mStorageLimit.hashCode());
        result = prime * result + ((mStorageSize == null) ? 0 : mStorageSize.hashCode());
        // Relies on User.hashCode for the user part of the hash.
        result = prime * result + ((mUser == null) ? 0 : mUser.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // AccountUser.
        if (getClass() != obj.getClass())
            return false;
        AccountUser other = (AccountUser)obj;
        // For each field, a null value equals only null. Otherwise the boxed values are compared
        // with equals, not with ==.
        if (mContentThreshold == null) {
            if (other.mContentThreshold != null)
                return false;
        } else if (!mContentThreshold.equals(other.mContentThreshold))
            return false;
        if (mStorageLimit == null) {
            if (other.mStorageLimit != null)
                return false;
        } else if (!mStorageLimit.equals(other.mStorageLimit))
            return false;
        if (mStorageSize == null) {
            if (other.mStorageSize != null)
                return false;
        } else if (!mStorageSize.equals(other.mStorageSize))
            return false;
        if (mUser == null) {
            if (other.mUser != null)
                return false;
        } else if (!mUser.equals(other.mUser))
            return false;
        return true;
    }

}
