/*
 * Builds an intent that opens the system settings page for a named package, and starts it in a
 * fresh task.
 */
package com.sonyericsson.album.common.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;

public class IntentFactory {
    private IntentFactory() { /* don't instantiate me */ }

    public static Intent createAppInfoViewIntent(@NonNull String appPackage) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + appPackage));
        // CLEAR_TASK takes effect only together with NEW_TASK, and NEW_TASK allows launching from
        // a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
