/*
 * Writes a boolean status to an external content provider. The call is silently skipped when no
 * provider exports the authority or when the write throws SecurityException.
 */
package com.sonyericsson.album.video.player;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

final class MasterModeSetting {

    private static final String AUTHORITY = "com.velnenor.displaybooster.masterMode";
    private static final Uri CONTENT_URI_MASTER_MODE_ENABLE = Uri.parse("content://" + AUTHORITY
            + "/enable");

    private static final String COLUMN_NAME_STATUS = "status";

    static void updateStatus(final Context context, final boolean value) {
        if (context == null) {
            throw new IllegalArgumentException("context is not allowed to be null.");
        }

        PackageManager pm = context.getPackageManager();
        // resolveContentProvider returns null when nothing on the device exports this authority,
        // so the method returns without writing.
        ProviderInfo masterModeInfo = pm.resolveContentProvider(AUTHORITY, 0);
        if (masterModeInfo == null) {
            return;
        }

        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_STATUS, value);
            resolver.update(CONTENT_URI_MASTER_MODE_ENABLE, values, null, null);
        } catch (SecurityException e) {
            // ignore exception
        }
    }
}
