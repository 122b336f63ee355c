package com.sonyericsson.album.video.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

/**
 * Tells whether playing the video of an intent needs the storage permissions: a file URI, or a
 * content URI of the media store, is read from shared storage. Other content URIs are granted by
 * their provider and streams need no storage at all.
 */
public final class StoragePermissionChecker {

    private StoragePermissionChecker() {
    }

    /**
     * Checks whether the storage permissions are needed for the intent's video.
     * @param context The context
     * @param intent The player intent
     * @return true if the video is read from shared storage on a device with runtime permissions
     */
    public static boolean isRequired(Context context, Intent intent) {
        if (context == null || intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return true;
        }
        return ContentResolver.SCHEME_CONTENT.equals(scheme)
                && MediaStore.AUTHORITY.equals(uri.getAuthority());
    }
}
