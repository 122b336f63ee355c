// Stand-in for the phone maker's media-store extension (com.sonyericsson.provider, a system
// library not served by any registry). This device has no extended file columns, so the extended
// files table is the platform's own files table.
package com.sonyericsson.provider;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The media store extension.
 */
public final class SemcMediaStore {

    private SemcMediaStore() {
    }

    /**
     * The extended files table.
     */
    public static final class ExtendedFiles {

        private ExtendedFiles() {
        }

        /**
         * Gets the content URI of the files of a volume.
         *
         * @param volumeName the volume, e.g. "external".
         * @return the content URI.
         */
        public static Uri getContentUri(String volumeName) {
            return MediaStore.Files.getContentUri(volumeName);
        }
    }
}
