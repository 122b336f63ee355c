/*
 * Dialog fragment that lists wallpaper targets from a string-array resource and reports the choice
 * to its hosting activity. Tapping a row maps its position to WallpaperManager flags, notifies the
 * activity and dismisses; cancelling the dialog calls the activity's onCancel instead. An activity
 * that does not implement OnTargetChosenListener gets no callback in either case.
 */
package com.sonyericsson.album.picker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.album.R;

public class WallpaperTargetChoiceDialog extends DialogFragment {

    public static final String FRAGMENT_ID = "WallpaperTargetChoiceDialog";
    /**
     * Row positions in the wallpaper_targets array; the array's order decides which row maps to
     * which flag.
     */
    private static final int HOME_SCREEN = 0;
    private static final int LOCK_SCREEN = 1;
    private static final int BOTH_SCREEN = 2;

    private DialogInterface.OnClickListener mItemClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A position outside 0 to 2 leaves the target at 0; position 2, for example, yields
            // FLAG_LOCK | FLAG_SYSTEM.
            int target = 0;
            switch (which) {
                case HOME_SCREEN:
                    target = WallpaperManager.FLAG_SYSTEM;
                    break;
                case LOCK_SCREEN:
                    target = WallpaperManager.FLAG_LOCK;
                    break;
                case BOTH_SCREEN:
                    target = WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM;
                    break;
            }
            Activity activity = getActivity();
            // If the activity is gone or is not a listener, no callback is made, but the dialog is
            // still dismissed.
            if (activity instanceof OnTargetChosenListener) {
                ((OnTargetChosenListener) activity).onWallpaperTargetChosen(target);
            }
            dismiss();
        }
    };

    /**
     * A listener to hear about the wallpaper target the user chose or the dialog being canceled
     */
    public interface OnTargetChosenListener {

        /** Called when a wallpaper target is chosen */
        void onWallpaperTargetChosen(int target);

        /** Called when dialog is canceled */
        void onCancel();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.wallpaper_targets, mItemClickListener);
        // Being cancelable lets back or an outside tap close the dialog, which runs onCancel below
        // rather than the item listener.
        builder.setCancelable(true);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Activity activity = getActivity();
        if (activity instanceof OnTargetChosenListener) {
            ((OnTargetChosenListener) activity).onCancel();
        }
    }
}
