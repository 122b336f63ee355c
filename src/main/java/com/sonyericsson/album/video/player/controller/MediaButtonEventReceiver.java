package com.sonyericsson.album.video.player.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/**
 * Receives the media buttons (headset, remote control) and hands each key event to the video
 * player as a local broadcast of {@link #ACTION_MEDIA_BUTTON} with its key action and code.
 */
public class MediaButtonEventReceiver extends BroadcastReceiver {

    /** Action of the local broadcast carrying a media key to the player. */
    public static final String ACTION_MEDIA_BUTTON =
            "com.sonyericsson.album.video.action.MEDIA_BUTTON";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        Intent broadcast = new Intent(ACTION_MEDIA_BUTTON);
        broadcast.putExtra("EXTRA_KEY_ACTION", event.getAction());
        broadcast.putExtra("EXTRA_KEY_CODE", event.getKeyCode());
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
