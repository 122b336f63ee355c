// Stand-in for the settings contract of the phone's photo analyzer (com.velnenor.photoanalyzer, a
// system app that no registry serves). FaceRecognitionProvider keeps the one settings row.
package com.velnenor.photoanalyzer.provider.setting;

import android.net.Uri;

/**
 * Contract of the analyzer settings.
 */
public final class SettingStore {

    /**
     * Authority of the settings.
     */
    public static final String AUTHORITY = "com.velnenor.photoanalyzer.provider.setting";

    private SettingStore() {
    }

    /**
     * The single settings row: photo_analysis_enable and photo_analysis_first_time (1 or -1).
     */
    public static final class Setting {
        /** The settings row. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/setting");

        private Setting() {
        }
    }
}
