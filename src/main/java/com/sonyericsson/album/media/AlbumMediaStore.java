package com.sonyericsson.album.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.Objects;

/**
 * Contract for the Album media content provider.
 */
public class AlbumMediaStore {

    /**
     * Vendor part of every MIME type below. For example, a cloud item's type is
     * "vnd.android.cursor.item/" + this + ".cloud_medias".
     */
    private static final String VENDOR_CURSOR_TYPE
            = "vnd.com.sonymobile.album.media";

    /**
     * Content URI for media files.
     *
     * @see MediaFiles
     */
    public static final class MediaFiles implements MediaFilesColumns {

        public static final String TABLE = "media_files";

        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/" + VENDOR_CURSOR_TYPE + "." + TABLE;

        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/" + VENDOR_CURSOR_TYPE + "." + TABLE;

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AlbumMediaStore.getContentUri(context), TABLE);
        }
    }

    /**
     * Content URI for local media files.
     *
     * @see LocalMedias
     */
    public static final class LocalMedias implements LocalMediaColumns {

        public static final String TABLE = "local_medias";

        public static final String CURSOR_DIR_TYPE
                = "vnd.android.cursor.dir/" + VENDOR_CURSOR_TYPE + "." + TABLE;

        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/" + VENDOR_CURSOR_TYPE + "." + TABLE;

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AlbumMediaStore.getContentUri(context), TABLE);
        }
    }

    /**
     * Content URI for cloud media files.
     *
     * @see CloudMedias
     */
    public static final class CloudMedias implements CloudMediaColumns {

        public static final String TABLE = "cloud_medias";

        public static final String CURSOR_DIR_TYPE
                = "vnd.android.cursor.dir/" + VENDOR_CURSOR_TYPE + "." + TABLE;

        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/" + VENDOR_CURSOR_TYPE + "." + TABLE;

        /**
         * A special URI path that returns all cloud media objects with cover loaded if
         * media object is group.
         */
        public static final String URI_PATH_FOR_ALL_CONTENTS_WITH_GROUP_COVER
                = "all_contents_with_group_cover";

        /**
         * Tells whether an uri string represents a cloud medias content uri.
         *
         * @param context The context.
         * @param uriStr The uri to check.
         * @return {@code true} if the uri represents a cloud content uri. {@code false} if not.
         */
        public static boolean isContentUri(Context context, String uriStr) {
            // This is a plain prefix match, so both the table URI and any item URI under it return
            // true. A null uriStr throws NullPointerException.
            return uriStr.startsWith(getContentUri(context).toString());
        }

        /**
         * Get the data base id from a content URI.
         *
         * @param context The context.
         * @param uri The uri to get the id from.
         * @return The media id, or null if the uri is not a cloud media item uri.
         */
        public static String getContentId(Context context, Uri uri) {
            // The type comes from the provider's getType, so the id is returned only when the
            // provider reports the cloud item type. Any other type, including null, gives null.
            ContentResolver contentResolver = context.getContentResolver();
            String contentType = contentResolver.getType(uri);

            if (AlbumMediaStore.CloudMedias.CURSOR_ITEM_TYPE.equals(contentType)) {
                return uri.getLastPathSegment();
            }
            return null;
        }

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AlbumMediaStore.getContentUri(context), TABLE);
        }

        /**
         * A null mediaId throws NullPointerException here instead of building a URI with a missing
         * segment.
         */
        public static Uri getContentUri(Context context, String mediaId) {
            return Uri.withAppendedPath(getContentUri(context), Objects.requireNonNull(mediaId));
        }
    }

    /**
     * Content URI for the media status data.
     */
    public static final class MediaStatus implements MediaStatusColumns {

        public static final String TABLE = "media_status";

        public static final String CURSOR_DIR_TYPE
                = "vnd.android.cursor.dir/" + VENDOR_CURSOR_TYPE + "." + TABLE;

        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/" + VENDOR_CURSOR_TYPE + "." + TABLE;

        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AlbumMediaStore.getContentUri(context), TABLE);
        }
    }

    public static final String CURSOR_DIR_TYPE = "vnd.android.cursor.dir/" + VENDOR_CURSOR_TYPE;

    public static final String CURSOR_ITEM_TYPE = "vnd.android.cursor.item/" + VENDOR_CURSOR_TYPE;

    /**
     * The authority depends on the calling app's package, so all table URIs must be built from a
     * Context and not stored as constants.
     */
    public static Uri getContentUri(final Context context) {
        return Uri.EMPTY.buildUpon()
                .scheme("content")
                .authority(getAuthority(context))
                .build();
    }

    /**
     * For package "x.y" this gives authority "x.y.media", which the provider must declare for the
     * URIs to resolve.
     */
    public static String getAuthority(final Context context) {
        return context.getPackageName() + ".media";
    }
}
