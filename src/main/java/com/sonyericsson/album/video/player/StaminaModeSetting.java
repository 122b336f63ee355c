/*
 * Reads from a content provider whether the mode is active. isEnabled first checks that the
 * provider resolves and that its package holds the required permission, then reads the runtime
 * frame rate and, unless that is 60, the two enabled flags. Each query helper closes its cursor
 * and turns any failure into its default, false for the flags and 60 for the rate, so a failing
 * provider reads as not enabled.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

/**
 * Project STAMINA Mode utility class.
 * </p>
 */
final class StaminaModeSetting {

    private static final String AUTHORITY = "com.velnenor.superstamina.xperiapowerservice.provider";

    private static final String PERMISSION = "com.velnenor.permission.XSSM_PROVIDER";

    /**
     * Single-column projections; the helpers look the column up by name and read its value as a
     * string.
     */
    private static final String[] PROJECTION_ENABLED = { "enabled" };

    private static final String[] PROJECTION_FPS = { "FPS" };

    private static final Uri CONTENT_URI_STAMINA_ENABLED = Uri.parse("content://" + AUTHORITY
            + "/stamina/enabled");

    private static final Uri CONTENT_URI_RUNTIME_ENABLED = Uri.parse("content://" + AUTHORITY
            + "/runtime/enabled");

    private static final Uri CONTENT_URI_RUNTIME_FPS = Uri.parse("content://" + AUTHORITY
            + "/runtime/fps");

    /** The value represent runtime frame rate has been changed to 60 fps. */
    private static final int RUNTIME_FPS_60 = 60;

    /**
     * Checking whether the Stamina Mode is enabling.
     * 
     * @param activity The activity.
     * @return true if Stamina Mode is enabled.
     */
    static boolean isEnabled(final Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is not allowed to be null.");
        }

        boolean isEnabled = false;

        PackageManager packageManager = activity.getPackageManager();
        ProviderInfo providerInfo = packageManager.resolveContentProvider(AUTHORITY, 0);
        if (providerInfo == null) {
            return isEnabled;
        }
        // PackageManager.checkPermission tests whether the provider's package has been granted
        // PERMISSION; a denied result means not enabled.
        int permissionCheck = packageManager.checkPermission(PERMISSION, providerInfo.packageName);
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            return isEnabled;
        }

        ContentResolver contentResolver = activity.getApplicationContext().getContentResolver();
        // Worked cases: a rate of 60 returns false without reading the flags; a rate of 30 with
        // both flags true returns true; a rate of 30 with the runtime flag false returns false.
        if (getRuntimeFps(contentResolver) != RUNTIME_FPS_60) {
            boolean staminaEnabled = isStaminaEnabled(contentResolver);
            boolean runtimeEnabled = isRuntimeEnabled(contentResolver);
            isEnabled = staminaEnabled && runtimeEnabled;
        }
        return isEnabled;
    }

    /**
     * Returns true only when the first row's enabled column reads true; a null cursor or an empty
     * result gives false.
     */
    private static boolean isStaminaEnabled(final ContentResolver contentResolver) {
        Cursor cursor = null;
        boolean isEnabled = false;
        try {
            cursor = contentResolver.query(CONTENT_URI_STAMINA_ENABLED, PROJECTION_ENABLED, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Boolean.valueOf gives true only for the text true in any letter case; null or
                // any other text gives false.
                isEnabled = Boolean.valueOf(cursor.getString(cursor
                        .getColumnIndex(PROJECTION_ENABLED[0])));
            }
        } catch (Exception e) {
            // Query failures are treated as disabled.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isEnabled;
    }

    private static boolean isRuntimeEnabled(final ContentResolver contentResolver) {
        Cursor cursor = null;
        boolean isEnabled = false;
        try {
            cursor = contentResolver.query(CONTENT_URI_RUNTIME_ENABLED, PROJECTION_ENABLED, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                isEnabled = Boolean.valueOf(cursor.getString(cursor
                        .getColumnIndex(PROJECTION_ENABLED[0])));
            }
        } catch (Exception e) {
            // Query failures are treated as disabled.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isEnabled;
    }

    /**
     * Starts at 60 so that no row, a failed query or unparsable text all keep the default, which
     * makes isEnabled return false.
     */
    private static int getRuntimeFps(final ContentResolver contentResolver) {
        Cursor cursor = null;
        int fps = RUNTIME_FPS_60;
        try {
            cursor = contentResolver.query(CONTENT_URI_RUNTIME_FPS, PROJECTION_FPS, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // Integer.parseInt throws on null or non-numeric text before fps is assigned, so
                // the caught exception leaves 60 in place.
                fps = Integer.parseInt(
                        cursor.getString(cursor.getColumnIndex(PROJECTION_FPS[0])));
            }
        } catch (Exception e) {
            // Query or parse failures keep the default frame rate.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fps;
    }

}
