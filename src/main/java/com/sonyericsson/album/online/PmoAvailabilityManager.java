package com.sonyericsson.album.online;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Class for checking if PMO has extended operations such as creating albums.
 */
public class PmoAvailabilityManager {

    /**
     * Written by updateAvailability and read from other threads, hence volatile. It stays false
     * until a query returns a cursor.
     */
    private static volatile boolean sIsPmoExtendedOperationsAvailable = false;

    private PmoAvailabilityManager() {
    }

    /**
     * Checks if the PMO implementation has extended operations such as creating albums or not. If
     * it has, Album can perform those operations directly. If it does not, PMO must be started to
     * complete
     * the operation.
     * @return {@code true} if operations such as creating album are available
     */
    public static boolean isExtendedOperationsAvailable() {
        return sIsPmoExtendedOperationsAvailable;
    }

    /**
     * Checks and updates available extended operations. If PMO has extended operations such as
     * album creation, Album can perform those operations but if it does not, PMO must be launched
     * to
     * complete the operation.
     * @param cr the content resolver
     */
    public static void updateAvailability(ContentResolver cr) {
        Uri uri = Uri.parse(SocialEngineUriBuilder.getImplAccountDetails());
        String[] projection = {
            "_id"
        };
        String[] selectionArgs = {
            "com.velnenor.socialengine.plugins.playmemories"
        };
        // The row must match this exact plugin id. Any other plugin's account details do not
        // count.
        Cursor c = cr.query(uri, projection, "_id=?",
                selectionArgs, null);
        // A null cursor leaves the previous value unchanged. It does not reset the flag to false.
        if (c != null) {
            try {
                // One or more matching rows means available. Zero rows turns the flag back off.
                sIsPmoExtendedOperationsAvailable = c.getCount() > 0;
            } finally {
                c.close();
            }
        }
    }
}
