package com.sonyericsson.album.online.sync;

import android.content.ContentValues;

/**
 * Class that gathers account sync data {@link com.sonyericsson.album.online.socialengine.provider.Plugins}.
 */
class AccountSyncData {

    /**
     * May be null; in that case appendContentValues adds nothing to the values.
     */
    private final String mUserId;

    /**
     * Constructor.
     *
     * @param userId The user id, won't be added if <code>null</code>.
     */
    AccountSyncData(String userId) {
        mUserId = userId;
    }

    /**
     * Populates the supplied ContentValues with account data.
     *
     * @param values The ContentValues to populate.
     */
    void appendContentValues(ContentValues values) {
        // A null user id means no user_id key is written at all, rather than writing a null.
        if (mUserId != null) {
            values.put("user_id", mUserId);
        }
    }

}
