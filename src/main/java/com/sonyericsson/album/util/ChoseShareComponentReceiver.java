package com.sonyericsson.album.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.idd.IddShareEvent;

/**
 * Receives the component the user chose in the single-item share chooser that
 * {@link IntentHelper} shows. It stores that component as the latest share target, which
 * {@link IntentHelper#getLatestShareComponentName(Context)} reads back for "share to last app",
 * and tracks the share.
 */
public class ChoseShareComponentReceiver extends BroadcastReceiver {

    /** The extra IntentHelper puts the "shared as not original" type under. */
    private static final String SHARE_AS_NOT_ORIGINAL_TYPE_EXTRA = "share_as_not_original_type_extra";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosenComponent == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.prefs_latest_share_component_name),
                        chosenComponent.flattenToString())
                .apply();
        IddShareEvent.trackEvent(intent.getType(), chosenComponent.getPackageName(),
                intent.getStringExtra(SHARE_AS_NOT_ORIGINAL_TYPE_EXTRA), false);
    }
}
