package com.sonyericsson.album.amazon.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;

/**
 * Helper class for using the SomcMediaStore
 */
public final class SomcMediaStoreUtils {

    /**
     * Get the SomcMediaStore content URI.
     *
     * @param context Context to use for application access
     * @return The content URI or null if not available
     */
    @Nullable
    public static Uri getContentUri(Context context) throws SecurityException {
        // Every method calls init before it queries the wrapper, so the wrapper is ready whichever
        // method runs first. A SecurityException is passed on to the caller.
        SomcMediaStoreWrapper.init(context);
        return SomcMediaStoreWrapper.getContentUri();
    }

    /**
     * Tell if a product specific file type data column in media store
     * has been introduced.
     *
     * @param context Context to use for application access
     * @return Whether or not the column is available
     */
    public static boolean isFileTypeAvailable(Context context) throws SecurityException {
        // The init call is repeated in each method so that no method depends on an earlier call to
        // another one.
        SomcMediaStoreWrapper.init(context);
        return SomcMediaStoreWrapper.isFileTypeAvailable();
    }

    /**
     * Tell if product specific HDR information has been introduced in media
     * store.
     *
     * @param context Context to use for application access
     * @return Whether or not the information is available
     */
    public static boolean isHdrAvailable(Context context) throws SecurityException {
        SomcMediaStoreWrapper.init(context);
        return SomcMediaStoreWrapper.isHdrAvailable();
    }

    /**
     * Tell if a product specific date taken data column in media store
     * has been introduced.
     *
     * @param context Context to use for application access
     * @return Whether or not the column is available
     */
    public static boolean isSomcDateTakenAvailable(Context context) throws SecurityException {
        SomcMediaStoreWrapper.init(context);
        return SomcMediaStoreWrapper.isSomcDateTakenAvailable();
    }

    /**
     * Tell if SomcMediaStore is available.
     *
     * @param context Context to use for application access
     * @return Whether or not SomcMediaStore is available.
     */
    public static boolean isSomcMediaStoreAvailable(Context context) throws SecurityException {
        // Callers can check this before using the column checks or the content URI. getContentUri
        // may return null when the store is not available.
        SomcMediaStoreWrapper.init(context);
        return SomcMediaStoreWrapper.isSomcMediaStoreAvailable();
    }

    /**
     * Tell if a product specific user rating data column in media store
     * has been introduced.
     *
     * @param context Context to use for application access
     * @return Whether or not the column is available
     */
    public static boolean isUserRatingAvailable(Context context) throws SecurityException {
        SomcMediaStoreWrapper.init(context);
        return SomcMediaStoreWrapper.isUserRatingAvailable();
    }
}
