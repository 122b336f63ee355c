/*
 * Handles the broadcast sent back after the user picks a share target, reading the chosen
 * component and the shared media path from the intent and passing both to IddCinemaHelper to
 * record the share.
 */
package com.sonyericsson.album.video.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.idd.IddCinemaHelper;

/**
 * Receives the component chosen by the user for sharing and tracks the share event.
 */
public class ChosenShareComponentReceiver extends BroadcastReceiver {

    public static final int REQUEST_SEND_CHOSEN_COMPONENT = 1305;

    public static final String ACTION_CHOOSE_COMPONENT = "com.sonyericsson.album.video.intent.action.CHOOSE_SHARE_COMPONENT";

    public static final String SHARE_CONTENT_PATH_EXTRA = "share_content_path_extra";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Either extra may be absent and arrive as null; both values are passed on unchecked.
        ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        String mediaPath = intent.getStringExtra(SHARE_CONTENT_PATH_EXTRA);
        IddCinemaHelper.trackShareEventIfNeeded(mediaPath, chosenComponent);
    }

}
