/*
 * Base dialog that broadcasts CALLBACK_ACTION_DISMISSED through the app-local broadcast manager
 * when dismissed, so PlayerDialogCallbackReceiver can react to it.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base class for dialogs that sends a broadcast when dismissed.
 */
public abstract class PlayerFragmentDialog extends DialogFragment {

    /**
     * Built as the package name plus ".DISMISSED"; receivers must match this exact string.
     */
    protected static final String CALLBACK_ACTION_DISMISSED =
            PlayerFragmentDialog.class.getPackage().getName() + ".DISMISSED";

    @Override
    public void onDismiss(DialogInterface dialog) {
        Activity activity = getActivity();
        // When detached, no broadcast is sent, but super still runs so the dismissal completes.
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction(CALLBACK_ACTION_DISMISSED);
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(
                    intent);
        }
        super.onDismiss(dialog);
    }
}
