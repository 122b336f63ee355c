package com.sonyericsson.album.online;

/**
 * Implementations may return null when no account is selected.
 */
public interface AccountInfo {

    /**
     * Returns the name of the current account
     * @return The name of the account.
     */
    public String getAccountName();
}
