package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * One recipient in the get recipients response.
 */
public class GetRecipientResponse {

    @SerializedName("email")
    private String mEmail;

    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    @SerializedName("user_id")
    private String mOnlineId;

    /**
     * @return the recipient's e-mail address
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * @return the recipient's first name
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * @return the recipient's last name
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * @return the recipient's user id on the server
     */
    public String getOnlineId() {
        return mOnlineId;
    }
}
