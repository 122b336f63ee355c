/*
 * Listens on the app-local broadcast bus for two actions: the stream selection dialog callback and
 * the dismissal broadcast that PlayerFragmentDialog sends from onDismiss. register must run first,
 * and it also stores the controller that later callbacks act on. Two flags, set by the owner or by
 * a go-to-settings stream selection intent, decide what a dismissal does. Playback resumes only
 * when the subtitle dialog is not due to reopen and play-after-dismiss was requested.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

class PlayerDialogCallbackReceiver extends BroadcastReceiver {

    interface Listener {
        void onReleaseStreamSelectDialog();
    }

    private final Listener mListener;
    private VideoPlayerControllerWrapper mController;
    private boolean mShouldReopenSubtitleDialog;
    private boolean mShouldPlayAfterDialogDismiss;
    private boolean mIsRegistered;

    PlayerDialogCallbackReceiver(Listener listener) {
        super();
        mListener = listener;
    }

    void register(Activity activity, VideoPlayerControllerWrapper controller) {
        // The flag makes repeated calls no-ops, so the controller stored by the first call stays
        // in place until unregister.
        if (mIsRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(StreamSelectionDialog.CALLBACK_ACTION_NAME);
        intentFilter.addAction(PlayerFragmentDialog.CALLBACK_ACTION_DISMISSED);
        // Both register and unregister get the manager from the application context, so they reach
        // the same instance.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(this,
                intentFilter);
        mController = controller;
        mIsRegistered = true;
    }

    void unregister(Activity activity) {
        if (mIsRegistered) {
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .unregisterReceiver(this);
        }
        mIsRegistered = false;
    }

    boolean shouldReopenSubtitleDialog() {
        return mShouldReopenSubtitleDialog;
    }

    void setShouldPlayAfterDialogDismiss(boolean shouldPlayAfterDialogDismiss) {
        mShouldPlayAfterDialogDismiss = shouldPlayAfterDialogDismiss;
    }

    void setShouldReopenSubtitleDialog(boolean shouldReopenSubtitleDialog) {
        mShouldReopenSubtitleDialog = shouldReopenSubtitleDialog;
    }

    private void handleActionDismissed() {
        // With reopen false, play-after-dismiss true and a controller set, the dismissal calls
        // play(). Once a go-to-settings intent has set the reopen flag, dismissals no longer
        // resume playback.
        if (!mShouldReopenSubtitleDialog
                && mShouldPlayAfterDialogDismiss
                && mController != null) {
            mController.play();
        }
    }

    /**
     * Notifies the listener that the stream selection dialog is released, remembers
     * whether the subtitle dialog should be reopened when the intent asks to go to the
     * settings, and lets StreamSelectionDialog handle the intent action.
     * @param intent Intent containing data about stream changed.
     */
    private void handleStreamSelectionDialogAction(Intent intent) {
        if (mListener != null) {
            mListener.onReleaseStreamSelectDialog();
        }
        if (StreamSelectionDialog.isGoToSettingsIntent(intent)) {
            // This flag is only ever set to true here; it goes back to false only through
            // setShouldReopenSubtitleDialog.
            mShouldReopenSubtitleDialog = true;
        }
        StreamSelectionDialog.handleIntentAction(mController, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(PlayerFragmentDialog.CALLBACK_ACTION_DISMISSED)) {
            handleActionDismissed();
        } else if (action.equals(StreamSelectionDialog.CALLBACK_ACTION_NAME)) {
            handleStreamSelectionDialogAction(intent);
        }
    }
}
