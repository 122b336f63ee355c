/*
 * Holds a user's profile: online id, database id, display name, avatar update time, email, country
 * and language codes, and account type and status. Setters return this instance for chaining. The
 * name can be built from separate first and last names, and hasValidData tells whether the user
 * can be identified by online id or email. equals and hashCode compare every field except the
 * database id.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer;

import android.text.TextUtils;

/**
 * Information about a User.
 */
public class User {
    private String mOnlineId;
    /**
     * Boxed so null can mean that no database id is set, which is exactly what hasDbId checks.
     */
    private Long mDbId;
    private String mName;
    private Long mAvatarDateUpdated;
    private String mEmail;
    private String mCountryCode;
    private String mLanguageCode;
    private String mAccountType;
    private String mAccountStatus;

    public String getOnlineId() {
        return mOnlineId;
    }

    public String getName() {
        return mName;
    }

    public Long getAvatarDateUpdated() {
        return mAvatarDateUpdated;
    }

    public String getEmail() {
        return mEmail;
    }

    public Long getDbId() {
        return mDbId;
    }

    public User setOnlineId(String onlineId) {
        mOnlineId = onlineId;
        return this;
    }

    public User setName(String name) {
        mName = name;
        return this;
    }

    /**
     * Joins the two parts with one space when both are non-empty, and otherwise keeps whichever
     * one is non-empty: "Ann","Lee" gives "Ann Lee", "Ann","" gives "Ann", and null,"Lee" gives
     * "Lee". When both are empty, the name becomes lastName as passed, so it can end up null or
     * "".
     */
    public User setName(String firstName, String lastName) {
        boolean hasFirst = !TextUtils.isEmpty(firstName);
        boolean hasLast = !TextUtils.isEmpty(lastName);
        if (hasFirst && hasLast) {
            mName = firstName + " " + lastName;
        } else if (hasFirst) {
            mName = firstName;
        } else {
            mName = lastName;
        }
        return this;
    }

    public User setAvatarDateUpdated(Long avatarDateUpdated) {
        mAvatarDateUpdated = avatarDateUpdated;
        return this;
    }

    public User setEmail(String email) {
        mEmail = email;
        return this;
    }

    public User setDbId(Long dbId) {
        mDbId = dbId;
        return this;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public User setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
        return this;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public User setLanguageCode(String languageCode) {
        this.mLanguageCode = languageCode;
        return this;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public User setAccountType(String accountType) {
        this.mAccountType = accountType;
        return this;
    }

    public String getAccountStatus() {
        return mAccountStatus;
    }

    public User setAccountStatus(String accountStatus) {
        this.mAccountStatus = accountStatus;
        return this;
    }

    public boolean hasDbId() {
        return mDbId != null;
    }

    /**
     * True when the online id or the email is non-null and non-empty; none of the other fields
     * count.
     */
    public boolean hasValidData() {
        return !TextUtils.isEmpty(mOnlineId) || !TextUtils.isEmpty(mEmail);
    }

    /**
     * mDbId is left out of the hash, matching equals, so the same user hashes alike before and
     * after a database id is set.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are mixed in a fixed order with multiplier 31, and a null field counts as 0;
        // reordering these steps changes every hash value.
        result = prime * result
                + ((mAccountStatus == null) ? 0 : mAccountStatus.hashCode());
        result = prime * result
                + ((mAccountType == null) ? 0 : mAccountType.hashCode());
        result = prime * result
                + ((mAvatarDateUpdated == null) ? 0
                        : mAvatarDateUpdated.hashCode());
        result = prime * result
                + ((mCountryCode == null) ? 0 : mCountryCode.hashCode());
        result = prime * result + ((mEmail == null) ? 0 : mEmail.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result
                + ((mLanguageCode == null) ? 0 : mLanguageCode.hashCode());
        result = prime * result
                + ((mOnlineId == null) ? 0 : mOnlineId.hashCode());
        return result;
    }

    /**
     * Every field except mDbId is compared, and two nulls count as equal. So a User carrying a
     * database id equals one built from online data when all other fields match. Classes must
     * match exactly, so a subclass instance never equals a plain User.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        User other = (User) obj;
        if (mAccountStatus == null) {
            if (other.mAccountStatus != null) {
                return false;
            }
        } else if (!mAccountStatus.equals(other.mAccountStatus)) {
            return false;
        }
        if (mAccountType == null) {
            if (other.mAccountType != null) {
                return false;
            }
        } else if (!mAccountType.equals(other.mAccountType)) {
            return false;
        }
        if (mAvatarDateUpdated == null) {
            if (other.mAvatarDateUpdated != null) {
                return false;
            }
        } else if (!mAvatarDateUpdated.equals(other.mAvatarDateUpdated)) {
            return false;
        }
        if (mCountryCode == null) {
            if (other.mCountryCode != null) {
                return false;
            }
        } else if (!mCountryCode.equals(other.mCountryCode)) {
            return false;
        }
        if (mEmail == null) {
            if (other.mEmail != null) {
                return false;
            }
        } else if (!mEmail.equals(other.mEmail)) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mLanguageCode == null) {
            if (other.mLanguageCode != null) {
                return false;
            }
        } else if (!mLanguageCode.equals(other.mLanguageCode)) {
            return false;
        }
        if (mOnlineId == null) {
            if (other.mOnlineId != null) {
                return false;
            }
        } else if (!mOnlineId.equals(other.mOnlineId)) {
            return false;
        }
        return true;
    }
}
