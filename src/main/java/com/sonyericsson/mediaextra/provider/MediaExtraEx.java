package com.sonyericsson.mediaextra.provider;

import android.provider.BaseColumns;

/**
 * The MediaExtraEx.
 */
public class MediaExtraEx {

    public static final String AUTHORITY = "com.sonyericsson.mediaextra";
    public static final String PREFIX_ACTION = "com.sonyericsson.metadatacleanup.intent.action.";
    public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    /**
     * AudioInfo table columns.
     */
    public static class AudioInfo implements AudioInfoColumns {

    }

    /**
     * AudioInfo columns.
     */
    public interface AudioInfoColumns extends BaseColumns {

        /**
         * The track fingerprint.
         */
        public static final String FINGERPRINT = "fingerprint";

        /**
         * The track public id.
         */
        public static final String PUBLIC_ID = "public_id";

        /**
         * The cleanup flags.
         */
        public static final String CLEANUP_FLAG = "cleanup_flag";
    }

    /**
     * Private so the class is never instantiated; it only carries constants and column names.
     */
    private MediaExtraEx() {
        // Not used.
    }
}
