/*
 * Account handler whose only action is disabling applications through the app settings when a
 * manage-update call arrives. The uri is not used, and account changes are ignored.
 */
package com.sonyericsson.album.online.accounts;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.util.ApplicationSettings;

public class AlbumAccountHandler implements AccountHandler {

    private final Context mContext;

    /**
     * Creates a new AlbumAccountHandler.
     *
     * @param context the context
     */
    public AlbumAccountHandler(final Context context) {
        mContext = context;
    }

    public void onManageUpdateAccount(final Uri uri) {
        ApplicationSettings.disableApplications(mContext);
    }

    @Override
    public void onAccountChanged() {
    }
}
