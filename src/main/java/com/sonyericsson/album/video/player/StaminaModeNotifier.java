/*
 * Builds and shows the notice dialog as a PlayerDialogFragment and reports the user's choice
 * through StaminaModeNotifierDialogListener. The positive button reports true and, if the
 * pre-ticked check box is still ticked, stores the never-show-again flag. The negative button and
 * cancelling report false and store nothing.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.UserSetting;

/**
 * This class shows dialogs and notifications for stamina mode usage.
 */
final class StaminaModeNotifier {

    /**
     * This interface define callback methods.
     */
    interface StaminaModeNotifierDialogListener {
        /**
         * Called when the dialog response.
         * 
         * @param startUp If user want to start up Stamina Mode.
         */
        void onStartStaminaModePlayback(final boolean startUp);
    }

    static void showStaminaModeNotifyDialog(final Activity activity,
            final StaminaModeNotifierDialogListener listener) {
        if (activity == null || listener == null) {
            throw new IllegalArgumentException("parameters are not allowed to be null.");
        }

        PlayerDialogFragment.Builder builder = new PlayerDialogFragment.Builder();
        Resources resource = activity.getApplicationContext().getResources();

        // The application object must implement IThemeManagerAccessor or this cast throws; a DARK
        // app theme selects the dark dialog style, any other theme the light one.
        IThemeManager themeManager = ((IThemeManagerAccessor)activity.getApplication())
                .getThemeManager();
        int dialogTheme = IThemeManager.AppTheme.DARK.equals(themeManager.getTheme())
                ? R.style.Theme_Dark_AlertDialog
                : R.style.Theme_Light_AlertDialog;

        // The check box is built on a themed wrapper of the application context, so it is styled
        // with the selected dialog theme.
        final ContextThemeWrapper context = new ContextThemeWrapper(
                activity.getApplicationContext(), dialogTheme);
        final CheckBox checkBox = new CheckBox(context);
        // Starts ticked, so a plain positive answer opts out of future notices unless the user
        // unticks it first.
        checkBox.setChecked(true);
        checkBox.setText(resource.getString(R.string.mvp_never_show_again_txt));

        OnClickListener positiveClickListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (checkBox.isChecked()) {
                    // The flag is written asynchronously under this key, after the dialog is
                    // dismissed and before the listener runs.
                    UserSetting.getInstance(activity).writeAsync(
                            "stamina_mode_dialog_not_show_again_prefs", true);
                }
                listener.onStartStaminaModePlayback(true);
            }
        };

        OnClickListener negativeClickListener = new OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                listener.onStartStaminaModePlayback(false);
            }
        };

        // Cancelling the dialog counts as a refusal, the same as the negative button.
        OnCancelListener cancelListener = new OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
                listener.onStartStaminaModePlayback(false);
            }
        };
        builder.setPosiListener(positiveClickListener);
        builder.setNegaListener(negativeClickListener);
        builder.setCancelListener(cancelListener);
        builder.setTitle(resource.getString(R.string.mv_dialog_title_note_txt));
        builder.setMessage(resource.getString(R.string.mv_dialog_body_stamina_mode_note_txt));
        builder.setCheckBox(checkBox);

        PlayerDialogFragment dialogFragment = builder.build();
        // Shown through the activity's fragment manager under a fixed tag; this method returns at
        // once and the answer arrives later through the listener.
        dialogFragment.show(activity.getFragmentManager(), "PlayerDialogFragment");
    }
}
