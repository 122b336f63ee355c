package com.sonyericsson.album.online;

/**
 * Constant strings for external use across modules
 */
public interface Constants {

    /*
     * Account types
     */
    public static final String GOOGLE = "google";

    /*
     * Strings for constructing account type string identifiers.
     */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

}
