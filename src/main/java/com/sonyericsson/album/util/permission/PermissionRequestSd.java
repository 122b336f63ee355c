package com.sonyericsson.album.util.permission;

import android.app.Activity;
import android.content.Intent;

/**
 * Start Permission Activity class for Sd Card.
 */
public class PermissionRequestSd {

    /**
     * Path to check.
     */
    public static final String STORAGE_ACCESS_CHECK_PATH = "STORAGE_ACCESS_CHECK_PATH";

    /**
     * Start Sd Card access Permission requesting Activity.
     *
     * @param activity    Activity to start on.
     * @param path        Path to check.
     * @param requestCode Valid code.
     */
    public static void startPermissionRequestSdCardActivity(Activity activity, String path,
            int requestCode) {
        Intent i = new Intent(activity, PermissionRequestSdCardActivity.class);
        // The requesting activity reads this extra and calls startsWith on it, so the path must be
        // non-null.
        i.putExtra(STORAGE_ACCESS_CHECK_PATH, path);
        // The caller's onActivityResult receives this requestCode with either RESULT_OK or
        // RESULT_CANCELED.
        activity.startActivityForResult(i, requestCode);
    }
}
