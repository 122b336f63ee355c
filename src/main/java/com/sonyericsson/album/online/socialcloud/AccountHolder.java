package com.sonyericsson.album.online.socialcloud;

import android.accounts.Account;

/**
 * The accounts of one type found on the device together with the name of the preferred one.
 */
public class AccountHolder {

    private final String mPreferredAccountName;

    private final Account[] mAccounts;

    /**
     * @param preferredAccountName the name of the preferred account, or null
     * @param accounts the accounts found
     */
    public AccountHolder(String preferredAccountName, Account[] accounts) {
        mPreferredAccountName = preferredAccountName;
        mAccounts = accounts;
    }

    /**
     * @return the accounts found
     */
    public Account[] getAccounts() {
        return mAccounts;
    }

    /**
     * @return the preferred account's name when it is among the accounts, else null
     */
    public String getPreferredSelected() {
        if (mPreferredAccountName != null && mAccounts != null) {
            for (Account account : mAccounts) {
                if (mPreferredAccountName.equals(account.name)) {
                    return mPreferredAccountName;
                }
            }
        }
        return null;
    }
}
