package com.velnenor.media;

import android.content.Context;
import android.net.Uri;

/**
 * The media store extension of the platform: a table of extended file columns (file type, hash,
 * link path, user rating) served by the "somcmedia" content provider.
 */
public final class SomcMediaStore {

    /** Authority of the extended media store. */
    public static final String AUTHORITY = "somcmedia";

    private SomcMediaStore() {
    }

    /**
     * The extended files table.
     */
    public static final class ExtendedFiles {

        private static final String TABLE = "extended_file";

        private ExtendedFiles() {
        }

        /**
         * Gets the content URI of the extended files of a volume.
         *
         * @param volumeName the volume, e.g. "external".
         * @return the content URI, e.g. content://somcmedia/external/extended_file.
         */
        public static Uri getContentUri(String volumeName) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY)
                    .appendPath(volumeName).appendPath(TABLE).build();
        }

        /**
         * Gets the content URI of the extended files of a volume.
         *
         * @param context a context.
         * @param volumeName the volume, e.g. "external".
         * @return the content URI, e.g. content://somcmedia/external/extended_file.
         */
        public static Uri getContentUri(Context context, String volumeName) {
            return getContentUri(volumeName);
        }
    }
}
