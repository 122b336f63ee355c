/*
 * Holds a Flickr account's profile details: eleven string values fixed by the constructor, plus a
 * default upload privacy level. That level starts as FlickrPrivacyLevel.NOT_SET_VALUE and is the
 * only value that can change afterwards. The tag constants name response elements and values for
 * these details, and getFullName() falls back to joining first and last name.
 */
package com.sonyericsson.album.online.plugins.flickr.model;

public class UserDetails {

    public static final String USER_TAG = "user";

    public static final String USERNAME_TAG = "username";

    public static final String REALNAME_TAG = "realname";

    public static final String CONTENT_TAG = "_content";

    public static final String ICONSERVER_TAG = "iconserver";

    public static final String ICONFARM_TAG = "iconfarm";

    public static final String PERSON_TAG = "person";

    public static final String ID_TAG = "";

    public static final String BANDWIDTH_TAG = "bandwidth";

    public static final String PRIVACY_TAG = "privacy";

    public static final String REMAININGKB_TAG = "remainingkb";

    public static final String USEDKB_TAG = "usedkb";

    public static final String TYPE_TAG = "ispro";

    public static final String TYPE_TAG_VALUE = "1";

    public static final String ACCOUNT_PRO = "";

    public static final String ACCOUNT_FREE = "free";

    private final String mId;

    private final String mEmail;

    private final String mFullName;

    private final String mFirstName;

    private final String mLastName;

    private final String mAvatar;

    private final String mAvatarDateUpdated;

    private final String mUsedSpace;

    private final String mMaxStorage;

    private final String mAccountType;

    private final String mAccountStatus;

    /**
     * Holds a FlickrPrivacyLevel int code; the only non-final field.
     */
    private int mDefaultPrivacy;

    /**
     * All eleven parameters are strings, so a swapped argument still compiles; none is checked,
     * and any may be null.
     */
    public UserDetails(String id, String email, String fullName, String firstName,
            String lastName, String avatar, String avatarDateUpdated, String usedSpace,
            String maxStorage, String accountType, String accountStatus) {
        mId = id;
        mEmail = email;
        mFullName = fullName;
        mFirstName = firstName;
        mLastName = lastName;
        mAvatar = avatar;
        mAvatarDateUpdated = avatarDateUpdated;
        mUsedSpace = usedSpace;
        mMaxStorage = maxStorage;
        mAccountType = accountType;
        mAccountStatus = accountStatus;
        // Starts not set, which FlickrPrivacyLevel renders as PRIVATE.
        mDefaultPrivacy = FlickrPrivacyLevel.NOT_SET_VALUE;
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getAvatarDateUpdated() {
        return mAvatarDateUpdated;
    }

    public String getUsedSpace() {
        return mUsedSpace;
    }

    public String getMaxStorage() {
        return mMaxStorage;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public String getAccountStatus() {
        return mAccountStatus;
    }

    public String getFullName() {
        // Falls back only when the full name is null, not when it is empty; first name A and last
        // name B give "A B", and a null part prints as null, e.g. "A null".
        if (mFullName == null) {
            return mFirstName + " " + mLastName;
        }
        return mFullName;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * No range check: any int is stored, and FlickrPrivacyLevel maps unknown ones to PRIVATE.
     */
    public void setDefaultUploadPrivacy(int privacyLevel) {
        mDefaultPrivacy = privacyLevel;
    }

    public int getDefaultUploadPrivacy() {
        return mDefaultPrivacy;
    }

    @Override
    public String toString() {
        // Prints every field, email and account status included.
        return "UserDetails [mId=" + mId + ", mFirstName=" + mFirstName + ", mLastName="
                + mLastName + ", mAvatar=" + mAvatar + ", mAvatarDateUpdated="
                + mAvatarDateUpdated + ", mUsedSpace=" + mUsedSpace + ", mMaxStorage="
                + mMaxStorage + ", mAccountType=" + mAccountType + ", mAccountStatus="
                + mAccountStatus + ", mFullName=" + mFullName + ", mEmail=" + mEmail
                + ", mDefaultPrivacy=" + mDefaultPrivacy + "]";
    }

}
