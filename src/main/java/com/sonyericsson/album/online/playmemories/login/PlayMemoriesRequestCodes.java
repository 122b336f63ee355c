package com.sonyericsson.album.online.playmemories.login;

/**
 * Request code constants.
 */
public interface PlayMemoriesRequestCodes {
    /**
     * Request code for authentication.
     */
    public static final int AUTHENTICATION_REQUEST_CODE = 101;

    /**
     * Request code for authentication create account.
     */
    public static final int CREATE_ACCOUNT_REQUEST_CODE = 102;

    /**
     * Request code for login.
     */
    public static final int LOGIN_REQUEST_CODE = 103;
}
