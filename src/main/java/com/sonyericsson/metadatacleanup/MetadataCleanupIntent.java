package com.sonyericsson.metadatacleanup;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Class with intent constants used in the Metadata Cleanup application.
 */
public class MetadataCleanupIntent {

    // Common
    private static final String PREFIX_ACTION =
            "com.sonyericsson.metadatacleanup.intent.action.";

    // Component names
    // Service
    private static final ComponentName COMPONENT_METADATACLEANUP_SERVICE =
        new ComponentName("com.sonyericsson.metadatacleanup",
            "com.sonyericsson.metadatacleanup.MetadataCleanupService");

    /**
     * Broadcast: requesting metadata cleanup.
     */
    public static final String ACTION_REQUEST_METADATA_CLEANUP =
            PREFIX_ACTION + "REQUEST_METADATA_CLEANUP";

    /**
     * Broadcast: requesting metadata edit
     */
    public static final String ACTION_REQUEST_EDIT_METADATA =
        PREFIX_ACTION + "REQUEST_EDIT_METADATA";

    /**
     * Broadcast: requesting single metadata cleanup
     */
    public static final String ACTION_REQUEST_SINGLE_METADATA_CLEANUP =
            PREFIX_ACTION + "REQUEST_SINGLE_METADATA_CLEANUP";

    /**
     * Broadcast: sending single metadata cleanup result
     */
    public static final String ACTION_RESULT_SINGLE_METADATA_CLEANUP =
            PREFIX_ACTION + "RESULT_SINGLE_METADATA_CLEANUP";

    /**
     * Broadcast: notifying about metadata changing
     */
    public static final String ACTION_METADATA_CHANGED =
            PREFIX_ACTION + "METADATA_CHANGED";

    /**
     * Key: boolean extra showing if the setting is on
     */
    public static final String EXTRA_SETTING_AUDIO_METADATA = "setting_audio_metadata";

    /**
     * Key: boolean extra showing if the setting is on
     */
    public static final String EXTRA_SETTING_OVERWRITE = "setting_overwrite";

    /**
     * Key: version of the SMFMF library
     */
    public static final String EXTRA_SMFMF_VERSION = "smfmf_version";

    /**
     * Key: boolean extra showing if the setting is on
     */
    public static final String EXTRA_SETTING_SMFMF = "setting_smfmf";

    /**
     * Key: boolean extra showing if the setting is on
     */
    public static final String EXTRA_SETTING_COVERART = "setting_coverart";

    /**
     * Key: boolean extra showing if the setting is on
     */
    public static final String EXTRA_SETTING_ARTIST_IMAGE = "setting_artist_image";

    /**
     * Key: boolean extra showing if the setting is on
     */
    public static final String EXTRA_SETTING_YOMI = "setting_yomi";

    /**
     * Key: the audio id
     */
    public static final String EXTRA_AUDIO_ID = "audio_id";

    /**
     * Holds only constants and a factory method; never instantiated.
     */
    private MetadataCleanupIntent() {
    }

    /**
     * Returns an intent for the metadata cleanup service.
     *
     * @return The intent to start the service.
     */
    public static Intent getServiceIntent() {
        // The explicit component routes the intent to MetadataCleanupService regardless of its
        // action.
        Intent intent = new Intent().setComponent(COMPONENT_METADATACLEANUP_SERVICE);
        intent.setAction("");
        // All six setting flags default to false. A caller enables one by calling putExtra again
        // with the same key, which replaces the value. The version and audio id extras are not set
        // here.
        intent.putExtra(MetadataCleanupIntent.EXTRA_SETTING_ARTIST_IMAGE, false);
        intent.putExtra(MetadataCleanupIntent.EXTRA_SETTING_AUDIO_METADATA, false);
        intent.putExtra(MetadataCleanupIntent.EXTRA_SETTING_COVERART, false);
        intent.putExtra(MetadataCleanupIntent.EXTRA_SETTING_OVERWRITE, false);
        intent.putExtra(MetadataCleanupIntent.EXTRA_SETTING_SMFMF, false);
        intent.putExtra(MetadataCleanupIntent.EXTRA_SETTING_YOMI, false);
        // A new intent is built on every call, so callers can change it freely.
        return intent;
    }

}
