package com.sonyericsson.album.online;

import android.accounts.Account;

/**
 * The accounts array is empty, never null, when fetching fails.
 */
public interface AccountListener {

    /**
     * Invoked when the account detection is complete.
     *
     * @param accounts List of all accounts.
     * @param preferredAccount Name of the preferred account.
     * @param accountType The type of the account we're looking for.
     */
    void onAccounts(Account[] accounts, String preferredAccount, String accountType);
}
