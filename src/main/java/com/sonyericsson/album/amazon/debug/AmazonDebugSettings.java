package com.sonyericsson.album.amazon.debug;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.settings.AmazonSettingsBase;
import com.sonyericsson.album.settings.BackupSettings;

/**
 * This class is used to get and set settings for AmazonDebugging
 *
 */
public class AmazonDebugSettings extends AmazonSettingsBase {

    private static final String PREFS_NAME = "amazon_debug_setting";

    private AmazonDebugSettings(Context context) {
        super(context, PREFS_NAME);
    }

    /**
     * Always returns null, so every caller must treat a null result as debug mode off.
     */
    public static AmazonDebugSettings create(Context context) {
        // debug settings are not available in this build
        return null;
    }

    /**
     * The listener is ignored; no change callbacks are ever delivered.
     */
    @Override
    public void register(@NonNull BackupSettings.SettingChangeListener listener) {
        // no-op
    }

    @Override
    public void unregister() {
        // no-op
    }

}
