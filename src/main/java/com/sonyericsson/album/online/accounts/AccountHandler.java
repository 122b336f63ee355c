package com.sonyericsson.album.online.accounts;

/**
 * Handles Android account changes and invalidates the application repository as needed.
 */
public interface AccountHandler {
    /**
     * Verifies an account status and performs synchronization as needed.
     */
    void onAccountChanged();
}
