/*
 * Intent action name used within the app for an account change.
 */
package com.sonyericsson.album.online;

public interface InternalIntent {

    public static final String ACTION_ACCOUNT_CHANGED
            = "com.sonyericsson.album.online.accounts.ACCOUNT_CHANGED";
}
