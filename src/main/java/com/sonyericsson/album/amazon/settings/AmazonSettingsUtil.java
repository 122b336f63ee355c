package com.sonyericsson.album.amazon.settings;

import com.sonyericsson.album.settings.BooleanValue;

/**
 * Helper class to offer common settings updates.
 */
public class AmazonSettingsUtil {

    /**
     * Changes the auto upload status and clears the prevented status.
     *
     * @param settings to apply to.
     * @param shouldStartUpload - whether auto upload is enabled.
     * @param immediate if the information should be stored immediately.
     */
    public static void setAutoUploadEnabled(AmazonSettings settings, boolean shouldStartUpload, boolean immediate) {
        // All three writes are deferred, so the keys change together on the single apply below.
        settings.set("auto_upload",
                new BooleanValue(shouldStartUpload), false);
        settings.set("auto_upload_prevented",
                new BooleanValue(false), false);
        settings.set("auto_upload_prevented_shown",
                new BooleanValue(false), false);

        // When immediate is false, the changes stay pending until the caller applies them.
        if (immediate) {
            settings.apply();
        }
    }

    /**
     * Changes the auto upload prevented status.
     *
     * @param settings to apply to.
     * @param isPrevented - whether auto upload is prevented.
     * @param immediate if the information should be stored immediately.
     */
    public static void setAutoUploadPrevented(AmazonSettings settings, boolean isPrevented, boolean immediate) {
        // Preventing also turns auto_upload off. Clearing prevention leaves auto_upload unchanged.
        if (isPrevented) {
            settings.set("auto_upload",
                    new BooleanValue(false), false);
        }
        settings.set("auto_upload_prevented",
                new BooleanValue(isPrevented), false);
        // Both helpers reset this flag, so every change leaves the prevented state marked as not
        // yet shown.
        settings.set("auto_upload_prevented_shown",
                new BooleanValue(false), false);

        if (immediate) {
            settings.apply();
        }
    }
}
