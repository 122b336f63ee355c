package com.sonyericsson.album.online;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.Preconditions;

/**
 * Static factory only, so it has no instances.
 */
public class AccountInfoFactory {
    private AccountInfoFactory() {
    }

    /**
     * Creates a new AccountInfo object based of given account type.
     * It doesn't make any attempt to verify if the account exists or not.
     *
     * @param accountType Identifier of the account type.
     * @param context Android context.
     * @return A new AccountInfo object for the given account type.
     */
    public static AccountInfo create(final String accountType, final Context context) {
        Preconditions.checkNotEmpty(accountType);
        Preconditions.checkNotNull(context);

        // Only the short key Constants.GOOGLE is accepted, not GOOGLE_ACCOUNT_TYPE. Any other type
        // throws.
        switch (accountType) {
            case Constants.GOOGLE:
                return new AccountInfo() {
                    @Override
                    public String getAccountName() {
                        // Read on every call, so later preference changes are seen. Returns null
                        // when nothing is stored.
                        return PreferenceManager.getDefaultSharedPreferences(context)
                            .getString(
                                    context.getResources().getString(R.string.selected_google_account),
                                    null);
                    }
                };
            default:
                throw new IllegalArgumentException("Unknown account type!");
        }
    }
}
