package com.sonyericsson.album.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Enum describing the different types of intent data we might get from another app
 */
public enum IntentTypes {
    CONTENT_URI_MEDIA_PROVIDER,
    CONTENT_URI_MEDIA_PROVIDER_VIEW_MULTIPLE,
    CONTENT_URI_MEDIA_PROVIDER_VIEW_RESTRICTED,
    CONTENT_URI_UNKNOWN_PROVIDER,
    FILE_URI,
    ONLINE_URI,
    SLIDESHOW,
    NO_ACTION,
    NO_DATA,
    NO_SCHEME,
    UNKNOWN;

    /**
     * Constant used in case of no bucket id.
     */
    private static final int NO_BUCKET_ID = -1;

    /**
     * Convenience method to interpret the incoming Intent.
     *
     * @param intent The incoming Intent.
     * @param context A context.
     * @return The {@link com.sonyericsson.album.util.IntentTypes} of the intent.
     */
    public static IntentTypes fromIntent(Intent intent, Context context) {
        String action = intent.getAction();

        // Checks run in order and the first match wins. VIEW_MULTIPLE is returned without looking
        // at data, and any action other than the three view actions is UNKNOWN.
        if (action == null) {
            return NO_ACTION;
        } else if (action.equals(IntentData.ACTION_VIEW_MULTIPLE)) {
            return CONTENT_URI_MEDIA_PROVIDER_VIEW_MULTIPLE;
        } else if (!action.equals(Intent.ACTION_VIEW) &&
                !action.equals(IntentData.ACTION_REVIEW) &&
                !action.equals(IntentData.ACTION_VIEW)) {
            return UNKNOWN;
        }

        Uri data = intent.getData();
        String scheme = intent.getScheme();

        long[] secureIds = null;
        ArrayList<Parcelable> allowedUris = null;

        // The allowed-list extra is read only for this app's ACTION_VIEW, and the secure-mode ids
        // only for ACTION_REVIEW. Intent.ACTION_VIEW never yields the restricted type.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (action.equals(IntentData.ACTION_VIEW)) {
                allowedUris = extras.getParcelableArrayList(
                        "com.sonyericsson.album.intent.extra.ALLOWED_LIST");
            } else if (action.equals(IntentData.ACTION_REVIEW)) {
                secureIds = extras
                        .getLongArray("com.google.android.apps.photos.api.secure_mode_ids");
            }
        }
        // Checked before data and scheme, so a restricted request is reported even without a data
        // URI.
        if (allowedUris != null || secureIds != null) {
            return CONTENT_URI_MEDIA_PROVIDER_VIEW_RESTRICTED;
        }

        if (data == null) {
            return NO_DATA;
        }

        if (scheme == null) {
            return NO_SCHEME;
        }

        // Slideshow is reported only when data and scheme are both present.
        if (extras != null) {
            if (extras.getBoolean(IntentData.EXTRA_SLIDESHOW, false)) {
                return SLIDESHOW;
            }
        }

        // Scheme comparisons are exact and case-sensitive.
        if (scheme.equals("content")) {
            if (isProviderUnknown(data)) {
                return CONTENT_URI_UNKNOWN_PROVIDER;
            }
            return CONTENT_URI_MEDIA_PROVIDER;
        } else if (scheme.equals("file")) {
            return FILE_URI;
        } else if (scheme.equals("http") || scheme.equals("https")) {
            return ONLINE_URI;
        }
        return UNKNOWN;
    }

    /**
     * Checks if provider for specified Uri is not known.
     *
     * @param uri Uri of the item.
     * @return True if provider is unknown. False otherwise.
     */
    private static boolean isProviderUnknown(Uri uri) {
        // Media store and downloads URIs count as known providers.
        return !MediaStoreUtil.isMediaStoreUri(uri)
                && !DownloadUtils.isDownloadsUri(uri);
    }
}
