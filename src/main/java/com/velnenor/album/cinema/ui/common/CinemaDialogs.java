/*
 * Static factories for the app's dialogs. Most build an alert through the DialogFragments builder;
 * the project create and rename dialogs use the ProjectNameInputDialog builder. Each one fills in
 * a title and/or message from string resources plus one or two button labels. Callers show the
 * result through a DialogManager under a tag, as BaseActivity does with the storage permission
 * dialog.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.DialogFragments;
import com.velnenor.album.cinema.util.PermissionUtils;

/**
 * Factory methods for the dialogs used in the app.
 */
public abstract class CinemaDialogs {
    /**
     * Builds the message as part 1, a blank line, the storage permission name indented by one
     * space, part 2 likewise indented, a blank line, then part 3.
     */
    public static DialogFragment newStoragePermissionDialog(Context context) {
        final SpannableStringBuilder message = new SpannableStringBuilder()
                .append(context.getString(R.string.cine_arch_dialog_permission_message_1_txt))
                .append("\n\n")
                .append(" ").append(PermissionUtils.getStoragePermissionName(context))
                .append("\n")
                .append(" ").append(context.getString(R.string.cine_arch_dialog_permission_message_2_txt))
                .append("\n\n")
                .append(context.getString(R.string.cine_arch_dialog_permission_message_3_txt));
        final TextAppearanceSpan span = new TextAppearanceSpan(
                context, R.style.TextAppearance_AppCompat);
        // One TextAppearanceSpan covers the whole message from 0 to its length, so every part
        // shares the same text style.
        message.setSpan(span, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // setDismissible(false) is the only dismissal setting among these factories, so this
        // dialog uses it to require one of its two buttons.
        return DialogFragments.alert(context)
                .setTitle(R.string.cine_arch_dialog_permission_title_txt)
                .setMessage(message)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_app_info_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .setDismissible(false)
                .build();
    }

    public static DialogFragment newDeleteDialog(Context context, int numClips) {
        Resources res = context.getResources();
        // numClips is passed twice: once to pick the plural form and once as the format argument,
        // so 3 selects the form for 3 and inserts "3".
        String message = res.getQuantityString(
                R.plurals.cine_arch_dialog_delete_txt, numClips, numClips);
        return DialogFragments.alert(context)
                .setMessage(message)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_delete_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .build();
    }

    public static DialogFragment newDeleteProjectDialog(Context context) {
        return DialogFragments.alert(context)
                .setTitle(R.string.cine_arch_dialog_delete_project_title_txt)
                .setMessage(R.string.cine_arch_dialog_delete_project_txt)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_delete_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .build();
    }

    /**
     * Reuses the project-name input dialog, prefilled with the current name and titled for
     * renaming.
     */
    public static DialogFragment newRenameProjectDialog(Context context, String projectName) {
        return ProjectNameInputDialog.create(context)
                .setTitle(R.string.cine_arch_dialog_rename_project_title_txt)
                .setMessage(R.string.cine_arch_dialog_project_name_subtitle_txt)
                .setDefaultProjectName(projectName)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .build();
    }

    /**
     * Error dialogs carry only a message and a single OK action.
     */
    public static DialogFragment newCombineErrorDialog(Context context) {
        return DialogFragments.alert(context)
                .setMessage(R.string.cine_arch_error_dialog_creation_common_error_txt)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .build();
    }

    public static DialogFragment newCombineStorageFullErrorDialog(Context context) {
        return DialogFragments.alert(context)
                .setMessage(R.string.cine_arch_error_dialog_memory_error_txt)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .build();
    }

    /**
     * Unlike the other factories, this returns ProjectNameInputDialog instead of DialogFragment,
     * so callers keep the concrete type.
     */
    public static ProjectNameInputDialog newProjectCreateDialog(Context context, String defaultName) {
        return ProjectNameInputDialog.create(context)
                .setTitle(R.string.cine_arch_dialog_new_project_title_txt)
                .setMessage(R.string.cine_arch_dialog_project_name_subtitle_txt)
                .setDefaultProjectName(defaultName)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .build();
    }

}
