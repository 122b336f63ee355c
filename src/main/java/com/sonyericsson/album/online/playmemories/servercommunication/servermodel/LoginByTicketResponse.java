package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

/**
 * Class with members for "Log in by ticket" server response.
 */
public class LoginByTicketResponse {

    /**
     * Gson fills these fields from the JSON keys named in the annotations. A key the server omits
     * leaves its field null, or 0 for the expiry.
     */
    @SerializedName("email")
    private String mEmail;

    @SerializedName("expires_in")
    private long mExpiresIn;

    @SerializedName("token_type")
    private String mTokenType;

    @SerializedName("access_token")
    private String mToken;

    /**
     * Returns the user's email address.
     * @return the email
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Returns the time the token expires in.
     * @return the expiry time as given by the server
     */
    public long tokenExpiresIn() {
        return mExpiresIn;
    }

    /**
     * Returns the type of token.
     * @return the token type
     */
    public String getTokenType() {
        return mTokenType;
    }

    /**
     * Returns the token.
     * @return the token
     */
    public String getToken() {
        return mToken;
    }

}
