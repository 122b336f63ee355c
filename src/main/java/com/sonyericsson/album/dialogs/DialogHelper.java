package com.sonyericsson.album.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.PluralsRes;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.burst.IManualBurstSaveTaskCanceler;
import com.sonyericsson.album.common.dialog.ListBottomSheetDialogFragment;
import com.sonyericsson.album.common.dialog.ListBottomSheetItem;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.common.view.dialog.ProgressOverlayFragment;
import com.sonyericsson.album.util.fragment.FragmentHandler;

import java.util.Arrays;

/**
 * Helper class to manage dialogs.
 */
public class DialogHelper {

    /**
     * Tag for the dialog shown by showMoveFileErrorDialog.
     */
    private static final String ID_FAILED_MOVE_ITEMS = "failed_move_items";
    public static final String ID_PLACES_TERMINATION = "places_termination";
    /** TAG for dialog which shows when a folder with the same name exists. */
    public static final String ID_EXISTS_FOLDER_NAME = "exists_folder_name";
    /** TAG for dialog which shows when no SD permission.*/
    private static final String ID_NO_SD_PERMISSION = "no_sd_permission";
    /**
     * Tag for the first SD request dialog, kept distinct from ID_NO_SD_PERMISSION used by the
     * retry dialog.
     */
    private static final String ID_NO_SD_PERMISSION_FIRST = "no_sd_permission_first";
    /**
     * Shared by the save-selected and save-all PDC dialogs, so one replaces the other.
     */
    private static final String ID_SAVE_PDC_PHOTOS = "save_pdc_photos";
    private static final String ID_SHARE_MANUAL_BURST_ANIMATION = "share_manual_burst_animation";
    /**
     * Shared by the save-separately and save-and-delete burst dialogs, so one replaces the other.
     */
    private static final String ID_SAVE_MANUAL_BURST_PHOTOS = "save_manual_burst_photos";

    /**
     * Removes old and adds a new Android Fragment transaction to the back stack.
     * @param fragmentManager Fragment manager to use.
     * @param tag Fragment tag to search old fragment.
     * @return FragmentTransaction
     */
    public static FragmentTransaction removeOldAndAddNewFragmentToBackStack(
            final FragmentManager fragmentManager, final String tag) {
        // The transaction is returned uncommitted. DialogFragment.show(transaction, tag) adds the
        // dialog to it and commits it.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment oldFragment = fragmentManager.findFragmentByTag(tag);
        if (oldFragment != null) {
            fragmentTransaction.remove(oldFragment);
        }
        // The entry is named after the tag. Popping it reverses the whole transaction, which also
        // re-adds any old fragment removed above.
        fragmentTransaction.addToBackStack(tag);
        return fragmentTransaction;
    }

    /**
     * Removes old Android Fragment transaction.
     *
     * @param fragmentManager Fragment manager to use.
     * @param tag Fragment tag to search old fragment.
     * @return FragmentTransaction
     */
    private static FragmentTransaction removeOldFragment(
            final FragmentManager fragmentManager,
            final String tag) {
        // Same as removeOldAndAddNewFragmentToBackStack but without a back-stack entry. The
        // returned transaction is still uncommitted.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment oldFragment = fragmentManager.findFragmentByTag(tag);
        if (oldFragment != null) {
            fragmentTransaction.remove(oldFragment);
        }
        return fragmentTransaction;
    }

    /**
     * Show No Storage dialog.
     *
     * @param activity The Activity.
     */
    public static void showNoStorageDialog(final Activity activity) {
        // The tag alert_dialog is shared by many unrelated dialogs in this class, so showing this
        // one replaces whichever of them is attached.
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), "alert_dialog");
        AlertDialogFragment.Builder alertBuilder = new AlertDialogFragment.Builder();
        String title = activity.getString(R.string.album_msg_no_storage_title_txt);
        String message = activity.getString(R.string.album_msg_no_storage_message_txt);
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setFinishActivityOnCancel(true)
                .setNegativeClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Calls cancel() rather than dismiss() so the cancel path runs. This
                        // dialog is built with setFinishActivityOnCancel(true).
                        dialog.cancel();
                    }
                })
                .create()
                .show(fragmentTransaction, "alert_dialog");
    }

    /**
     * Dismisses dialog fragment using fragment tag.
     *
     * @param activity The activity
     * @param fragmentTag Fragment tag to be searched
     */
    public static void dismissDialogByFragmentTag(final Activity activity, final String fragmentTag) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        // Any fragment found under this tag must be a DialogFragment, or the cast throws
        // ClassCastException. A tag that is not found does nothing.
        if (fragment != null) {
            ((DialogFragment)fragment).dismiss();
        }
    }

    /*
     * Methods for showing Dialogs
     */

    /**
     * Shows a dialog
     * Album - Hide icon {Confirm hide favourite item}
     *
     * @param activity activity to use for showing dialog.
     * @param singleConfirm Listener for the positive button.
     * @param multiConfirm Listener for the negative button.
     * @param finishCb Listener for the "Do not show again" checkbox.
     */
    // CHECKSTYLE:OFF
    public static void showHideDialog(final Activity activity,
            final DialogInterface.OnClickListener singleConfirm,
            final DialogInterface.OnClickListener multiConfirm,
            final CompoundButton.OnCheckedChangeListener finishCb) {
    // CHECKSTYLE:ON
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), "alert_dialog");

        // The dialog is built and shown only when no fragment tagged alert_dialog is found.
        if (activity.getFragmentManager().findFragmentByTag(
                "alert_dialog") == null) {
            String title = activity.getString(R.string.album_msg_hide_items_title);
            String message = activity.getString(R.string.album_msg_hide_items_message);
            new AlertDialogFragment.Builder()
                    .setTitle(title)
                    .setMessage(message)
                    .setCheckboxText(activity.getString(R.string.album_msg_checkbox_dont_show_again))
                    .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                    .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                    .setFinishActivityOnCancel(false)
                    .setPositiveClickListener(singleConfirm)
                    .setNegativeClickListener(multiConfirm)
                    .setCheckedChangeListener(finishCb)
                    .create()
                    .show(fragmentTransaction, "alert_dialog");
        }
    }

    /**
     * Shows a confirmation delete dialog
     *
     * @param activity activity to use for showing dialog.
     * @param message Confirmation message.
     * @param confirmDialogListener Runnable if user confirms.
     * @param cancelDialogListener Runnable if user cancels.
     * @param cancelListener Optional parameter. Can be null.
     */
    public static void showDeleteDialog(final Activity activity,
            final String message,
            final DialogInterface.OnClickListener confirmDialogListener,
            final DialogInterface.OnClickListener cancelDialogListener,
            final DialogInterface.OnCancelListener cancelListener) {
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), "alert_dialog");

        String deleteText = activity.getString(R.string.gui_delete_txt);
        String cancelText = activity.getString(R.string.gui_cancel_txt);

        // Same guard as in showHideDialog: nothing is shown while a fragment tagged alert_dialog
        // is found.
        if (activity.getFragmentManager().findFragmentByTag(
                "alert_dialog") == null) {

            AlertDialogFragment.Builder alertBuilder = new AlertDialogFragment.Builder();
            alertBuilder.setMessage(message)
                    .setPositiveButtonText(deleteText)
                    .setNegativeButtonText(cancelText)
                    .setDismissOnPause(true)
                    .setFinishActivityOnCancel(false)
                    .setPositiveClickListener(confirmDialogListener)
                    .setNegativeClickListener(cancelDialogListener)
                    .setCancelListener(cancelListener)
                    .create()
                    .show(fragmentTransaction, "alert_dialog");
        }
    }

    /**
     * Shows a confirmation delete dialog for Cloud permanent delete.
     *
     * @param activity activity to use for showing dialog.
     * @param title Option.
     * @param message Confirmation message.
     * @param confirmDialogListener Runnable if user confirms.
     * @param cancelDialogListener Runnable if user cancels.
     */
    public static void showCloudDeleteDialog(final Activity activity, final String title,
            final String message,
            final DialogInterface.OnClickListener confirmDialogListener,
            final DialogInterface.OnClickListener cancelDialogListener) {
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), "alert_dialog");

        String deleteText = activity.getString(R.string.gui_delete_txt);
        String cancelText = activity.getString(R.string.gui_cancel_txt);

        // Same guard as in showHideDialog: nothing is shown while a fragment tagged alert_dialog
        // is found.
        if (activity.getFragmentManager().findFragmentByTag(
                "alert_dialog") == null) {

            AlertDialogFragment.Builder alertBuilder = new AlertDialogFragment.Builder();
            alertBuilder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButtonText(deleteText)
                    .setNegativeButtonText(cancelText)
                    .setDismissOnPause(true)
                    .setFinishActivityOnCancel(false)
                    .setPositiveClickListener(confirmDialogListener)
                    .setNegativeClickListener(cancelDialogListener)
                    .create()
                    .show(fragmentTransaction, "alert_dialog");
        }
    }

    /**
     * Shows the app permission dialog.
     *
     * @param activity activity to use for showing dialog.
     * @param clickListener OnClick runnable.
     */
    public static void showAppPermissionsDialog(
            final Activity activity,
            final DialogInterface.OnClickListener clickListener) {
        // No back-stack entry. Any existing permission dialog is only swapped for a new instance.
        FragmentTransaction fragmentTransaction = removeOldFragment(
                activity.getFragmentManager(), "app_permission_dialog");

        AppPermissionDialogFragment dialog =
                AppPermissionDialogFragment.newInstance(clickListener);
        dialog.show(fragmentTransaction, "app_permission_dialog");
    }

    /**
     * Shows a input folder name dialog
     *
     * @param activity Album activity
     * @param onClickListener OnclickListener for tasks requiring parameters
     */
    public static void showCreateNewFolderDialog(
            final Activity activity,
            final CreateFolderDialog.OnClickListener onClickListener) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // No old dialog is removed here. If one with this tag exists the call does nothing, so
        // repeated calls open a single folder dialog.
        if (fm.findFragmentByTag("create_folder_dialog") == null) {
            CreateFolderDialog.newInstance(onClickListener).show(
                    fragmentTransaction, "create_folder_dialog");
        }
    }

    /**
     * Show the Dialog for PDC save-selected case.
     * User can suppress showing this dialog by checking "Do not show again".
     * @param activity activity
     * @param clickListener a OnClickListener for accepting saving.
     * @return true if the dialog shows, or false.
     */
    public static boolean showSaveSelectedPdcPhotoDialog(
            final Activity activity,
            final DialogInterface.OnClickListener clickListener) {
        // Shares the tag ID_SAVE_PDC_PHOTOS with showSaveAllPdcPhotosDialog, so only one of the
        // two is attached at a time. Each has its own do-not-show-again key.
        return showCheckBoxDialogIfNotSuppressed(activity,
                clickListener,
                ID_SAVE_PDC_PHOTOS,
                R.string.prefs_pdc_save_selected_dialog_do_not_show_again,
                R.string.album_dialog_body_save_and_others_delete_txt,
                true);
    }

    /**
     * Show the Dialog of share confirmation for animation file of burst shot.
     * User can suppress showing this dialog by checking "Do not show again".
     *
     * @param activity activity
     * @param clickListener a OnClickListener for accepting to share animation file of burst shot.
     * @return true if the dialog shows, or false.
     */
    public static boolean showShareManualBurstConfirmationDialog(
            final Activity activity,
            final DialogInterface.OnClickListener clickListener) {
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), ID_SHARE_MANUAL_BURST_ANIMATION);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        final String key = activity.getString(
                R.string.prefs_share_manual_burst_animation_dialog_do_not_show_again);
        // When suppressed, returns false so the caller knows no dialog is showing and no
        // confirmation will arrive.
        if (sp.getBoolean(key, false)) {
            return false;
        }
        String message = activity.getString(R.string.album_dialog_body_share_animation_txt);
        String title = activity.getString(R.string.album_options_share_txt);
        String textCheckBox = activity.getString(R.string.album_msg_checkbox_dont_show_again);
        String okBtn = activity.getString(R.string.gui_ok_txt);
        String cancelBtn = activity.getString(R.string.gui_cancel_txt);
        final SharedPreferences.Editor ed = sp.edit();
        AlertDialogFragment.Builder alertBuilder = new AlertDialogFragment.Builder();
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setCheckboxText(textCheckBox)
                .setPositiveButtonText(okBtn)
                .setNegativeButtonText(cancelBtn)
                .setFinishActivityOnCancel(false)
                .setDismissOnPause(true)
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The checkbox only stages its value in this editor. Nothing is written
                        // until OK runs apply(), so ticking "Do not show again" and then pressing
                        // Cancel leaves the preference unchanged.
                        ed.apply();
                        clickListener.onClick(dialog, which);
                    }
                })
                .setNegativeClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                            final boolean isChecked) {
                        // Only staged here. The value reaches preferences only through ed.apply()
                        // in the OK handler above.
                        ed.putBoolean(key, isChecked);
                    }
                })
                .create()
                .show(fragmentTransaction, ID_SHARE_MANUAL_BURST_ANIMATION);
        return true;
    }

    /**
     * Show the Dialog of save or delete confirmation for saving selected photos of burst shot.
     *
     * @param activity activity
     * @param savePhotosListener a OnClickListener for saving the photos.
     * @param saveAndDeletePhotosListener a OnClickListener for saving and then deleting the photos.
     * @param numberPhotos the number of photos.
     */
    public static void showSaveSelectedManualBurstPhotoDialog(
            final FragmentActivity activity,
            final View.OnClickListener savePhotosListener,
            final View.OnClickListener saveAndDeletePhotosListener,
            final int numberPhotos) {
        // The array order fixes the indexes used below: 0 is save, 1 is save and delete.
        // numberPhotos is passed as a format argument to both labels.
        ListBottomSheetItem items[] = {
                new ListBottomSheetItem(R.drawable.icn_burst_save, activity.getString(
                        R.string.album_strings_manual_burst_button_save_photos_txt,
                        numberPhotos)),
                new ListBottomSheetItem(
                        R.drawable.icn_burst_save_delete,
                        activity.getString(
                                R.string.album_strings_manual_burst_button_save_photos_and_delete_txt,
                                numberPhotos)),

        };
        items[0].setOnClickListener(savePhotosListener);
        items[1].setOnClickListener(saveAndDeletePhotosListener);

        ListBottomSheetDialogFragment dialog = ListBottomSheetDialogFragment
                .newInstance(Arrays.asList(items), true);
        // Uses the support fragment manager, which is separate from the framework manager used
        // elsewhere in this class. Tag lookups made by the other methods never see this sheet.
        dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Shows the Dialog of sharing confirmation for photos of burst shot or animation file.
     *
     * @param activity activity
     * @param onClickListenerThis a OnClickListener for accepting to share selected photo file
     *                            of burst shot.
     * @param onClickListenerAnim a OnClickListener for accepting to share animation file
     *                            of burst shot.
     */
    public static void showShareSelectManualBurstPhotoDialog(
            final FragmentActivity activity,
            final View.OnClickListener onClickListenerThis,
            final View.OnClickListener onClickListenerAnim) {
        ListBottomSheetItem items[] = {
                new ListBottomSheetItem(
                        R.drawable.icn_burst_save,
                        R.string.album_strings_manual_burst_button_this_photo_txt),
                new ListBottomSheetItem(
                        R.drawable.icn_burst_video,
                        R.string.album_strings_manual_burst_button_animation_video_txt),
        };
        // Index 0 is this photo and index 1 is the animation, matching the array order above.
        items[0].setOnClickListener(onClickListenerThis);
        items[1].setOnClickListener(onClickListenerAnim);
        ListBottomSheetDialogFragment dialog = ListBottomSheetDialogFragment
                .newInstance(Arrays.asList(items), true);
        // Same support fragment manager as the save sheet, separate from the framework manager.
        dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Show the Dialog for PDC save-all case.
     * User can suppress showing this dialog by checking "Do not show again".
     * @param activity activity
     * @param clickListener a OnClickListener for accepting saving
     * @return true if the dialog shows, or false.
     */
    public static boolean showSaveAllPdcPhotosDialog(
            final Activity activity,
            final DialogInterface.OnClickListener clickListener) {
        // Same tag as showSaveSelectedPdcPhotoDialog, with a separate suppression key.
        return showCheckBoxDialogIfNotSuppressed(activity,
                clickListener,
                ID_SAVE_PDC_PHOTOS,
                R.string.prefs_pdc_save_all_dialog_do_not_show_again,
                R.string.album_dialog_body_save_individually_txt,
                true);
    }

    /**
     * Show the Dialog for PDC photo tutorial.
     * Once the user clicks it, the dialog is not shown again.
     * @param activity activity
     * @return true if the dialog shows, or false.
     */
    public static boolean showPdcTutorialDialog(final Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        final String key = activity.getString(R.string.prefs_pdc_tutorial_do_not_show_again);
        // Unlike the checkbox dialogs, this key is set by clicking the dialog itself. The tutorial
        // keeps showing until the user clicks it once.
        if (sp.getBoolean(key, false)) {
            return false;
        }

        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), "pdc_tutorial_dialog");
        final SharedPreferences.Editor ed = sp.edit();
        PdcTutorialDialogFragment.newInstance(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Suppression is stored with apply() before the dialog is dismissed.
                ed.putBoolean(key, true);
                ed.apply();
                dialog.dismiss();
            }
        }).show(fragmentTransaction, "pdc_tutorial_dialog");

        return true;
    }

    /**
     * Show the Progress Overlay.
     * @param activity activity
     */
    public static void showProgressOverlay(final Activity activity) {
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), "progress_overlay");
        ProgressOverlayFragment.newInstance(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode,
                    final KeyEvent event) {
                // Only the release of the back key is handled. It is consumed even when no
                // confirmation appears, so Back never closes the overlay itself.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    showConfirmDialogIfNeeded();
                    return true;
                }
                return false;
            }

            private void showConfirmDialogIfNeeded() {
                // Activities that do not implement IManualBurstSaveTaskCanceler get no
                // confirmation, and the back press is still swallowed.
                if (activity instanceof IManualBurstSaveTaskCanceler) {
                    IManualBurstSaveTaskCanceler finisher = (IManualBurstSaveTaskCanceler)activity;
                    if (!finisher.hasManualBurstSaveTask()) {
                        return; // Skip showing cancel dialog
                    }
                    // Shown under the tag alert_dialog. The overlay keeps its own tag, so it is
                    // not removed by this call.
                    showConfirmSavingTaskCancel(activity);
                }
            }
        }).show(fragmentTransaction, "progress_overlay");
    }

    /**
     * Show the Dialog of save or delete confirmation for separately saving photos of burst shot.
     * User can suppress showing this dialog by checking "Do not show again".
     *
     * @param activity activity
     * @param clickListener a OnClickListener for accepting to separately save photos of burst shot.
     * @return true if the dialog shows, or false.
     */
    public static boolean showSaveSeparatelyManualBurstPhotosDialog(
            final Activity activity,
            final DialogInterface.OnClickListener clickListener) {
        // Shares ID_SAVE_MANUAL_BURST_PHOTOS with the save-and-delete dialog, with a separate
        // suppression key.
        return showCheckBoxDialogIfNotSuppressed(
                activity, clickListener,
                ID_SAVE_MANUAL_BURST_PHOTOS,
                R.string.prefs_manual_burst_save_separately_dialog_do_not_show_again,
                R.string.album_strings_dialog_body_save_photos_txt,
                true);
    }

    /**
     * Show the Dialog of save or delete confirmation for saving and then deleting photos of
     * burst shot.
     * User can suppress showing this dialog by checking "Do not show again".
     *
     * @param activity activity
     * @param clickListener a OnClickListener for accepting saving and then deleting photos.
     * @return true if the dialog shows, or false.
     */
    public static boolean showSaveAndDeleteManualBurstPhotosDialog(
            final Activity activity,
            final DialogInterface.OnClickListener clickListener) {
        // Shares ID_SAVE_MANUAL_BURST_PHOTOS with the save-separately dialog, with a separate
        // suppression key.
        return showCheckBoxDialogIfNotSuppressed(
                activity, clickListener,
                ID_SAVE_MANUAL_BURST_PHOTOS,
                R.string.prefs_manual_burst_save_and_delete_dialog_do_not_show_again,
                R.string.album_strings_dialog_body_save_photos_and_delete_txt,
                true);
    }

    /**
     * Shared body for the suppressible OK/Cancel dialogs. Returns false and shows nothing when the
     * boolean under prefId is already true. A missing preference reads as false, so the dialog
     * shows the first time. The id is both the fragment tag and the back-stack name, so dialogs
     * passing the same id replace one another, while each prefId keeps its own suppression.
     */
    private static boolean showCheckBoxDialogIfNotSuppressed(
            final Activity activity,
            final DialogInterface.OnClickListener clickListener,
            final String id,
            final int prefId,
            final int messageId,
            final boolean dismissOnPause) {
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), id);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        final String key = activity.getString(prefId);
        if (sp.getBoolean(key, false)) {
            return false;
        }

        String message = activity.getString(messageId);
        String textCheckBox = activity.getString(R.string.album_msg_checkbox_dont_show_again);
        String okBtn = activity.getString(R.string.gui_ok_txt);
        String cancelBtn = activity.getString(R.string.gui_cancel_txt);
        final SharedPreferences.Editor ed = sp.edit();
        AlertDialogFragment.Builder alertBuilder = new AlertDialogFragment.Builder();
        alertBuilder
                .setMessage(message)
                .setCheckboxText(textCheckBox)
                .setPositiveButtonText(okBtn)
                .setNegativeButtonText(cancelBtn)
                .setFinishActivityOnCancel(false)
                .setDismissOnPause(dismissOnPause)
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // The staged checkbox state is saved before the caller's action runs.
                        // Cancel dismisses without apply(), so the staged value is discarded and
                        // the dialog shows again next time.
                        ed.apply();
                        clickListener.onClick(dialog, which);
                    }
                })
                .setNegativeClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                            final boolean isChecked) {
                        // Toggling back and forth overwrites the staged value, so apply() stores
                        // the state the checkbox has when OK is pressed.
                        ed.putBoolean(key, isChecked);
                    }
                })
                .create()
                .show(fragmentTransaction, id);
        return true;
    }

    /**
     * Shows a alert dialog with positive_button_text, in the case of an error with animated photo encoding.
     *
     * @param activity Album activity
     * @param messageID String resource id.
     */
    public static void showAnimatedPhotoEncodeErrorDialog(final Activity activity, final int messageID) {
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), "alert_dialog");
        String message = activity.getString(messageID);
        AlertDialogFragment dialog = new AlertDialogFragment.Builder()
                .setMessage(message)
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .setFinishActivityOnCancel(false)
                .create();
        // When FragmentHandler reports that a transaction is not allowed, the dialog is not shown
        // and the prepared transaction is never committed.
        if (FragmentHandler.isFragmentTransactionAllowed(activity)) {
            dialog.show(fragmentTransaction, "alert_dialog");
        }
    }

    /**
     * Shows a alert dialog with positive and negative button text, for asking canceling
     * manual burst image saving.
     *
     * @param activity Album activity
     */
    public static void showConfirmSavingTaskCancel(final Activity activity) {
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), "alert_dialog");
        String message = activity.getString(R.string.album_dialog_body_save_process_stop_txt);
        AlertDialogFragment dialog = new AlertDialogFragment.Builder()
                .setMessage(message)
                .setPositiveButtonText(activity.getString(R.string.album_dialog_button_stop_txt))
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The cancel call and the toast happen only for activities implementing
                        // IManualBurstSaveTaskCanceler. For other activities the Stop button does
                        // nothing here.
                        if (activity instanceof IManualBurstSaveTaskCanceler) {
                            IManualBurstSaveTaskCanceler manualBurstSaveTask =
                                    (IManualBurstSaveTaskCanceler)activity;
                            manualBurstSaveTask.cancelManualBurstSaveTask();
                            Toast.makeText(activity,
                                    activity.getString(
                                            R.string.album_toast_save_process_interrupted_txt),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButtonText(activity.getString(R.string.gui_continue_txt))
                .setNegativeClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .setFinishActivityOnCancel(false)
                .create();
        // When FragmentHandler reports that a transaction is not allowed, the dialog is not shown
        // and the prepared transaction is never committed.
        if (FragmentHandler.isFragmentTransactionAllowed(activity)) {
            dialog.show(fragmentTransaction, "alert_dialog");
        }
    }

    /**
     * Asks whether unsaved changes may be disregarded.
     *
     * @param activity activity to use for showing dialog.
     * @param disregardListener called when the user disregards the changes.
     */
    public static void showDisregardDialog(final Activity activity,
            final DialogInterface.OnClickListener disregardListener) {
        FragmentTransaction fragmentTransaction = removeOldAndAddNewFragmentToBackStack(
                activity.getFragmentManager(), "alert_dialog");
        AlertDialogFragment.Builder alertBuilder = new AlertDialogFragment.Builder();
        alertBuilder.setTitle(activity.getString(R.string.album_dialog_title_disregard_changes_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_disregard_changes_txt))
                .setPositiveButtonText(activity.getString(R.string.album_dialog_button_disregard_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setFinishActivityOnCancel(false)
                .setPositiveClickListener(disregardListener)
                .create()
                .show(fragmentTransaction, "alert_dialog");
    }

    /**
     * Tells that the selected items do not fit in the remaining online storage.
     *
     * @param activity activity to use for showing dialog.
     * @param selectedSize size of the selected items in megabytes.
     * @param remainingSpace remaining online storage in megabytes.
     * @param isSelecting true if the selection is still open, so fewer items can be picked.
     */
    public static void showQuotaAlertDialog(final Activity activity, final double selectedSize,
            final double remainingSpace, final boolean isSelecting) {
        String message = activity.getString(isSelecting
                ? R.string.album_dialog_body_quota_exceeded_select_fewer_txt
                : R.string.album_dialog_body_quota_exceeded_txt, selectedSize, remainingSpace);
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(activity.getString(R.string.album_dialog_title_quota_exceeded_txt))
                .setMessage(message)
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt));
        showAllowingStateLoss(activity, builder.create(), "alert_dialog");
    }

    /**
     * Tells that the online service's terms of service were not accepted for the account.
     *
     * @param activity activity to use for showing dialog.
     * @param okListener called when the user confirms.
     * @param supportListener called when the user asks for the support web page.
     * @param cancelListener called when the dialog is cancelled.
     */
    public static void showTosErrorDialog(final Activity activity,
            final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener supportListener,
            final DialogInterface.OnCancelListener cancelListener) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(activity.getString(R.string.pmo_dialog_title_tos_error_txt))
                .setMessage(activity.getString(R.string.pmo_dialog_body_tos_error_txt))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(okListener)
                .setNegativeButtonText(activity.getString(R.string.pmo_dialog_button_support_txt))
                .setNegativeClickListener(supportListener)
                .setCancelListener(cancelListener)
                .setFinishActivityOnCancel(false);
        showAllowingStateLoss(activity, builder.create(), "alert_dialog");
    }

    /**
     * Asks the user to accept the online service's changed terms of service again.
     *
     * @param activity activity to use for showing dialog.
     * @param acceptListener called when the user accepts.
     * @param declineListener called when the user declines.
     */
    public static void showReacceptTosDialog(final Activity activity,
            final DialogInterface.OnClickListener acceptListener,
            final DialogInterface.OnClickListener declineListener) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(activity.getString(R.string.pmo_dialog_title_tos_reaccept_txt))
                .setMessage(activity.getString(R.string.pmo_dialog_body_tos_reaccept_txt))
                .setPositiveButtonText(activity.getString(R.string.gui_agree_txt))
                .setPositiveClickListener(acceptListener)
                .setNegativeButtonText(activity.getString(R.string.gui_disagree_txt))
                .setNegativeClickListener(declineListener)
                .setCancelable(false);
        showAllowingStateLoss(activity, builder.create(), "alert_dialog");
    }

    /**
     * Shows network error dialog.
     *
     * @param activity Album activity
     * @param message message to show
     */
    public static void showNetworkErrorDialog(final @NonNull Activity activity, final String message) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();

        builder.setTitle(activity.getString(R.string.album_dialog_title_error_network_txt))
                .setMessage(message)
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt));

        // Goes through showAllowingStateLoss, so it can be added after the state is saved, even
        // when another alert_dialog is attached.
        showAllowingStateLoss(activity, builder.create(), "alert_dialog");
    }

    /**
     * Shows a dialog
     * For cannot move an item in the "Burst content" folder
     *
     * @param activity activity to use for showing dialog.
     * @param clickListener OnClickListener
     * @param itemCount number of failed
     */
    public static void showCouldNotMoveErrorDialog(final @NonNull Activity activity,
            final DialogInterface.OnClickListener clickListener,
            final int itemCount) {

        String title = activity.getString(
                R.string.album_dialog_title_not_move_burst_content_txt);
        // getQuantityString picks the plural form from itemCount and formats itemCount into it. In
        // English, 1 selects the singular form and 3 selects the other form showing 3.
        String message = activity.getResources().getQuantityString(
                R.plurals.album_dialog_body_not_move_burst_content_txt, itemCount, itemCount);
        String okText = activity.getString(R.string.gui_ok_txt);
        String cancelText = activity.getString(R.string.gui_cancel_txt);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveClickListener(clickListener)
                .setPositiveButtonText(okText)
                .setNegativeClickListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButtonText(cancelText);

        showAllowingStateLoss(activity, builder.create(), "alert_dialog");
    }

    /**
     * Commits with commitAllowingStateLoss, so the dialog can be added even after the activity has
     * saved its state. A dialog added that way is not restored if the activity is recreated.
     * Unlike removeOldAndAddNewFragmentToBackStack, nothing with the same tag is removed first and
     * no back-stack entry is made.
     */
    private static void showAllowingStateLoss(@NonNull Activity activity,
                                              @NonNull DialogFragment dialog,
                                              @NonNull String dialogId) {
        // Committing a transaction on a destroyed activity throws, so the dialog is dropped
        // instead.
        if (activity.isDestroyed()) {
            return;
        }

        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.add(dialog, dialogId);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows a alert dialog with positive button text,
     * for asking moving the item to different place
     *
     * @param activity Album activity
     * @param title title id
     * @param message message id with formatting
     * @param numberOfFailedItems number of failed items
     */
    public static void showMoveFileErrorDialog(final @NonNull Activity activity,
                                               int title,
                                               @PluralsRes int message,
                                               final int numberOfFailedItems,
                                               final DialogInterface.OnClickListener clickListener,
                                               final DialogInterface.OnCancelListener cancelListener) {
        String stringTitle = activity.getString(title);
        // message must be a plurals resource, and numberOfFailedItems both selects the form and
        // fills it. For example, 2 selects the English other form showing 2.
        String stringMessage = activity.getResources().getQuantityString(message, numberOfFailedItems,
                numberOfFailedItems);

        String okText = activity.getString(R.string.gui_ok_txt);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(stringTitle)
                .setMessage(stringMessage)
                .setPositiveClickListener(clickListener)
                .setPositiveButtonText(okText)
                .setCancelListener(cancelListener);

        // Uses its own tag, so it does not replace dialogs tagged alert_dialog.
        showAllowingStateLoss(activity, builder.create(), ID_FAILED_MOVE_ITEMS);
    }

    /**
     * Shows a caution dialog for Create folder item with same name.
     *
     * @param activity Album activity
     * @param message Folder name formatted into the message.
     * @param clickListener Task to execute on ok
     */
    public static void showCreateFolderCautionDialog(final @NonNull Activity activity,
            final String message,
            final DialogInterface.OnClickListener clickListener) {

        String title = activity.getString(
                R.string.album_dialog_error_title_same_name_folder_txt);
        // The message argument is the folder name formatted into this resource. It is not the text
        // that is shown.
        String newMessage = activity.getString(
                R.string.album_dialog_error_body_same_name_folder_txt, message);
        String moveText = activity.getString(R.string.manage_folder_button_move_to);
        String cancelText = activity.getString(R.string.gui_cancel_txt);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();

        builder.setTitle(title)
                .setMessage(newMessage)
                .setPositiveButtonText(moveText)
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // clickListener may be null, and the dialog is dismissed either way.
                        if (clickListener != null) {
                            clickListener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButtonText(cancelText)
                .setNegativeClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        showAllowingStateLoss(activity, builder.create(), ID_EXISTS_FOLDER_NAME);
    }

    /**
     * Shows an error dialog for "Edit" on a Place group.
     *
     * @param activity Album activity.
     * @return The instance of alert dialog fragment.
     */
    public static AlertDialogFragment showEditPlaceErrorDialog(final Activity activity) {
        String title = activity.getString(R.string.album_dialog_error_title_place_group_txt);
        String message = activity.getString(R.string.album_dialog_error_body_place_group_txt);
        String okText = activity.getString(R.string.gui_ok_txt);
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButtonText(okText);
        // The instance is returned even when the activity is already destroyed and nothing was
        // added.
        AlertDialogFragment dialog = builder.create();
        showAllowingStateLoss(activity, dialog, "alert_dialog");
        return dialog;
    }

    /**
     * Shows an error dialog for "Edit" on a World group.
     *
     * @param activity Album activity.
     * @return The instance of alert dialog fragment.
     */
    public static AlertDialogFragment showEditGlobeErrorDialog(final Activity activity) {
        String title = activity.getString(R.string.album_dialog_error_title_place_group_txt);
        String message = activity.getString(R.string.album_dialog_error_body_place_group_global_txt);
        String okText = activity.getString(R.string.gui_ok_txt);
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButtonText(okText);
        // The instance is returned even when the activity is already destroyed and nothing was
        // added.
        AlertDialogFragment dialog = builder.create();
        showAllowingStateLoss(activity, dialog, "alert_dialog");
        return dialog;
    }

    /**
     * Show Dialog to request for SD Permission (For manage folder dialog only).
     *
     * @param activity Album activity.
     * @param storageVolume SD storage volume.
     * @param requestCode Request code for the document tree request.
     */
    public static void requestSdPermissionDialog(final Activity activity,
            final StorageVolume storageVolume, final int requestCode) {

        String title = activity.getString(
                R.string.album_dialog_title_sd_permission_access_txt);
        String message = activity.getString(
                R.string.album_dialog_body_sd_permission_access_txt);
        String nextBtn = activity.getString(R.string.gui_next_txt);
        String cancelBtn = activity.getString(R.string.gui_cancel_txt);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButtonText(nextBtn)
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (activity != null) {
                            // The result of the document-tree picker comes back to the activity's
                            // onActivityResult with requestCode.
                            Intent intent = storageVolume.createOpenDocumentTreeIntent();
                            activity.startActivityForResult(intent, requestCode);
                        }
                    }
                })
                .setNegativeButtonText(cancelBtn)
                .setNegativeClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Both Cancel and cancelling the dialog finish the activity with
                        // RESULT_CANCELED.
                        setActivityResultCancel(activity);
                    }
                })
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setActivityResultCancel(activity);
                    }
                }).setCancelable(true);

        AlertDialogFragment dialog = builder.create();
        // Uses a different tag from noSdPermissionDialog, so the first request and the retry
        // dialog are added under separate tags.
        showAllowingStateLoss(activity, dialog, ID_NO_SD_PERMISSION_FIRST);
    }

    /**
     * Show No Permission Dialog (For manage folder dialog only).
     *
     * @param activity Album activity.
     * @param storageVolume SD storage volume.
     * @param requestCode Request code for the document tree request.
     */
    public static void noSdPermissionDialog(final Activity activity,
            final StorageVolume storageVolume, final int requestCode) {
        String title = activity.getString(R.string.album_dialog_title_sd_permission_retry_txt);
        String message = activity.getString(R.string.album_dialog_body_sd_permission_retry_txt);
        String retryBtn = activity.getString(R.string.gui_retry_txt);
        String cancelBtn = activity.getString(R.string.gui_cancel_txt);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButtonText(retryBtn)
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        if (activity != null) {
                            // Same picker request as the first dialog, repeated with the same
                            // requestCode.
                            Intent intent = storageVolume.createOpenDocumentTreeIntent();
                            activity.startActivityForResult(intent, requestCode);
                        }
                    }
                })
                .setNegativeButtonText(cancelBtn)
                .setNegativeClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        // As in the first dialog, Cancel and cancelling both finish the activity
                        // with RESULT_CANCELED.
                        setActivityResultCancel(activity);
                    }
                })
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        setActivityResultCancel(activity);
                    }
                }).setCancelable(true);

        AlertDialogFragment dialog = builder.create();
        showAllowingStateLoss(activity, dialog, ID_NO_SD_PERMISSION);
    }

    /**
     * setResult comes before finish() so the caller receives RESULT_CANCELED. A null activity is
     * ignored.
     */
    private static void setActivityResultCancel(final Activity activity) {
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
