/*
 * Holds a user's names, country and language codes, account type and status, and user id, as
 * parsed from JSON. The users reader copies all seven of these onto a User, with user_id becoming
 * its online id.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * The get user response model class.
 */
public class GetUserResponse {

    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    @SerializedName("country")
    private String mCountryCode;

    @SerializedName("language")
    private String mLanguageCode;

    @SerializedName("account_type")
    private String mAccountType;

    @SerializedName("account_status")
    private String mAccountStatus;

    /**
     * This is the value the users reader sets as the User's online id.
     */
    @SerializedName("user_id")
    private String mOnlineId;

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
}
