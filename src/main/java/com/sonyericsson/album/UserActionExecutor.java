/*
 * Carries out user commands on selected album items and keeps the selection-mode menus in step
 * with the current selection. Most commands either start an intent through IntentHelper or hand
 * the items to a MenuExecutor, whose progress, success and failure callbacks drive one shared
 * progress dialog. Deletes go through DeleteDialogResolver first, which calls back into
 * onDeleteDialogFound, then through a confirmation dialog and an SD card access check. Longer
 * saves and animation encodes run as tasks held in fields, so that a new start of the same kind,
 * pause or destroy can cancel them. The owning activity is expected to call resume, pause and
 * destroy from its lifecycle, and to call prepareMove or getItemsToMove before moveTo.
 */
package com.sonyericsson.album;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.burst.ManualBurstSaveAndDeleteTask;
import com.sonyericsson.album.burst.ManualBurstSaveSeparatelyTask;
import com.sonyericsson.album.burst.video.AnimatedPhotoEncodeTask;
import com.sonyericsson.album.burst.video.EncodeProgress;
import com.sonyericsson.album.burst.video.EncodeResult;
import com.sonyericsson.album.burst.video.EncodeStatus;
import com.sonyericsson.album.common.dialog.ProgressDialogHelper;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.monkey.MonkeySetting;
import com.sonyericsson.album.debug.monkey.MonkeyUtils;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.folders.MoveResult;
import com.sonyericsson.album.folders.MoveToHelper;
import com.sonyericsson.album.idd.IddCreateAnimationCanceledEvent;
import com.sonyericsson.album.idd.IddCreateAnimationCompletedEvent;
import com.sonyericsson.album.idd.IddCreateAnimationStartedEvent;
import com.sonyericsson.album.idd.IddSaveBurstImageEvent;
import com.sonyericsson.album.idd.IddShareEvent;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumActions;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.mediaencoder.ShareBurstSelector;
import com.sonyericsson.album.mediaencoder.ShareSoundPhoto;
import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.sonyericsson.album.online.downloader.DownloadProxy;
import com.sonyericsson.album.pdc.PdcSaveAllTask;
import com.sonyericsson.album.pdc.PdcSaveSelectedTask;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.rating.Rater;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.selection.ExecutorActionResult;
import com.sonyericsson.album.selection.ExecutorActions;
import com.sonyericsson.album.selection.ItemSaveTaskActionManager;
import com.sonyericsson.album.selection.MenuExecutor;
import com.sonyericsson.album.selection.SelectionData;
import com.sonyericsson.album.selection.idd.IddActionRotateEvent;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.SaveImageTask;
import com.sonyericsson.album.util.Shortcut;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.TaskMonitor;
import com.sonyericsson.album.util.ToastHelper;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.view.AlbumPopupMenu;
import com.sonyericsson.album.view.AlbumPopupMenuItems;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * UserActionExecutor.
 * <p/>
 * This class executes the user actions on album items, mostly by delegating them to the MenuExecutor.
 */
public class UserActionExecutor implements DeleteDialogResolver.Callback, MenuExecutor.ProgressListener {
    /**
     * Ids that hideMenuItems hides for any menu id not matched by a more specific list.
     * updateSelectModeOptionsMenu then turns some of them back on, item by item. The list is
     * unmodifiable, so adding an option means editing this declaration.
     */
    private static final List<Integer> OPTIONS_MENU = Collections.unmodifiableList(Arrays.asList(
            R.id.selectmode_option_addgeotag, R.id.selectmode_option_playon, R.id.selectmode_option_musicslideshow,
            R.id.selectmode_option_share, R.id.selectmode_option_delete, R.id.selectmode_option_create_collage,
            R.id.selectmode_option_add_as_favorite, R.id.selectmode_option_remove_as_favorite,
            R.id.selectmode_option_hide, R.id.selectmode_option_unhide));

    /**
     * Options hidden before updateBurstSelectModeOptionsMenu runs. Select all is listed here
     * because only the burst menu is reset this way before updateMenuItems sets its visibility
     * from the selection count.
     */
    private static final List<Integer> BURST_OPTIONS_MENU = Collections.unmodifiableList(Arrays.asList(
            R.id.selectmode_option_save_manual_burst,
            R.id.selectmode_option_select_all));

    /**
     * Each of these single-entry lists holds the only option that the matching menu's update
     * method shows again after hiding. It is shown and then enabled only when at least one item is
     * selected.
     */
    private static final List<Integer> CREATE_FOLDER_OPTIONS_MENU = Collections
            .unmodifiableList(Arrays.asList(R.id.selectmode_option_create_folder));

    private static final List<Integer> CREATE_HIGHLIGHT_MOVIE_OPTIONS_MENU = Collections
            .unmodifiableList(Arrays.asList(R.id.option_create_highlight_movie));

    private static final List<Integer> MOVE_ITEMS_OPTIONS_MENU = Collections
            .unmodifiableList(Arrays.asList(R.id.selectmode_option_move_items));

    /**
     * Estimated time above which a progress dialog is shown.
     */
    private static final int SHOW_PROGRESS_THRESHOLD_MS = 1000;
    /**
     * Approximate the amount of time consumed in the heavy processing
     */
    private static final int SHOW_PROGRESS_WEIGHT_HEAVY_MS = 100;

    /**
     * Approximate the time in case of light processing
     */
    private static final int SHOW_PROGRESS_WEIGHT_LIGHT_MS = 1;

    /**
     * Request codes passed to Utils.requestSdAccessPermissionIfNecessary, one per operation, so a
     * storage-access result can be matched to the action that asked for it. The two manual burst
     * codes also choose which save task startManualBurstSaveTask starts, so they must stay
     * distinct from each other.
     */
    public static final int REQUEST_STORAGE_ACCESS_DELETE = 3007;
    public static final int REQUEST_STORAGE_ACCESS_DELETE_SELECTED = 3008;
    public static final int REQUEST_STORAGE_ACCESS_DELETE_BURST = 3013;
    public static final int REQUEST_STORAGE_ACCESS_DELETE_SELECTED_BURST = 3014;
    public static final int REQUEST_STORAGE_ACCESS_EDIT_DATE_CUSTOM = 3009;
    public static final int REQUEST_STORAGE_ACCESS_EDIT_DATE = 3015;
    public static final int REQUEST_STORAGE_ACCESS_ROTATE_LEFT = 3011;
    public static final int REQUEST_STORAGE_ACCESS_ROTATE_RIGHT = 3010;
    public static final int REQUEST_STORAGE_ACCESS_ROTATE_180 = 3012;
    public static final int REQUEST_STORAGE_ACCESS_ACTION_FAVORITE = 3016;
    public static final int REQUEST_STORAGE_ACCESS_SELECTED_PDC = 3019;
    public static final int REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_SEPARATELY = 3017;
    public static final int REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_AND_DELETE = 3018;
    public static final int REQUEST_STORAGE_ACCESS_ALL_PDC = 3020;
    /**
     * Both indexes are 0: the delete path and the single-item actions always use the first
     * selected item.
     */
    private static final int FULLSCREEN_ITEM_INDEX = 0;
    private static final int ZERO_INDEX = 0;
    /**
     * Plain deletes show a horizontal progress bar only for more than this many items. For
     * example, 11 items show it and 10 do not. Burst deletes show it for any count.
     */
    private static final int THRESHOLD_FOR_SHOWING_PROGRESS_DIALOG = 10;

    /**
     * Scratch map from menu item id to visibility. updateSelectModeOptionsMenu clears and refills
     * it on each call, so it carries nothing between updates. A key missing from it reads as true
     * through setMenuOption's default.
     */
    private final SparseBooleanArray mMenuSettings = new SparseBooleanArray();
    private final Activity mActivity;
    /**
     * Looks up which kind of delete dialog fits the selection and answers through
     * onDeleteDialogFound. destroy sets it to null, so no method that uses it may run afterwards.
     */
    private DeleteDialogResolver mDeleteDialogSelector;
    /**
     * Single dialog shared by the MenuExecutor actions. The progress and result callbacks update
     * and cancel it no matter which action opened it. Animation encodes use their own dialog
     * instead.
     */
    private ProgressDialogHelper mProgressDialog;
    private MenuExecutor mMenuExecutor;
    /**
     * Kept only so that destroy can cancel a save still running from saveSeparately.
     */
    private AsyncTaskWrapper<Void, Void, File> mSaveTask;
    /**
     * Created lazily by prepareMove or getItemsToMove. moveTo uses it without a null check, so one
     * of those two must have run first.
     */
    private MoveToHelper mMoveToHelper;
    /**
     * Kept so that pause can cancel a sound photo share still in progress. It is set to null once
     * cancelled.
     */
    private ShareSoundPhoto mShareSoundPhoto;
    /**
     * Set by showDetails. onDateTimeSet forwards to it and has no null check, so showDetails must
     * come first.
     */
    private DetailsFragment mDetailsFragment;
    private PdcSaveSelectedTask mPdcSaveSelectedTask;
    private PdcSaveAllTask mPdcSaveAllTask;
    /**
     * True when the running animation encode was started for sharing, not for export. pause
     * cancels the encode only in that case, and the IDD tracker reports this flag.
     */
    private boolean mEncodingForShare;
    /**
     * At most one encode is held here; startAnimatedPhotoEncodeTask cancels the previous one
     * before replacing it.
     */
    private AnimatedPhotoEncodeTask mAnimatedPhotoEncodeTask;
    private ManualBurstSaveSeparatelyTask mManualBurstSaveSeparatelyTask;
    private ManualBurstSaveAndDeleteTask mManualBurstSaveAndDeleteTask;
    /**
     * Replaced each time an encode reports that it has started. The cancel and complete tracking
     * calls do nothing while it is still null.
     */
    private AnimatedPhotoEncodeIddTracker mAnimatedPhotoEncodeIddTracker;

    /**
     * Creates a new UserActionExecutor for the activity.
     *
     * @param activity The activity to execute on.
     */
    public UserActionExecutor(Activity activity) {
        mActivity = activity;
        mProgressDialog = new ProgressDialogHelper(mActivity);
        // The executor is created before this object registers as its progress listener, so every
        // MenuExecutor action started later reports back to the shared progress dialog.
        mMenuExecutor = new MenuExecutor(mActivity);
        mMenuExecutor.setProgressListener(this);
        // This instance is the resolver's callback, which is how onDeleteDialogFound gets called
        // after showDeleteDialog asks for a lookup.
        mDeleteDialogSelector = new DeleteDialogResolver(this);
    }

    /**
     * Should be called on resume, this resumes any pending move operation.
     */
    public void resume() {
        // A move helper exists only after prepareMove or getItemsToMove, so with no pending move
        // this does nothing.
        if (mMoveToHelper != null) {
            mMoveToHelper.resume();
        }
    }

    /**
     * Should be called on pause, this cancels the current delete dialog lookup, any sound photo
     * share and any animation encoding for share.
     */
    public void pause() {
        // An unfinished lookup is cancelled, so no delete dialog pops up over a paused activity.
        mDeleteDialogSelector.cancelCurrent();
        if (mShareSoundPhoto != null) {
            mShareSoundPhoto.cancel();
            mShareSoundPhoto = null;
        }
        // Only share encodes are stopped on pause. An export started through
        // createManualBurstAnimation keeps running in the background.
        if (mEncodingForShare) {
            cancelAnimatedPhotoEncodeTask();
            mProgressDialog.cancel();
        }
    }

    /**
     * Destroys this instance, releases all resources and listeners.
     */
    public void destroy() {
        // The listener is cleared before the field is nulled, so a lookup that finishes late
        // cannot call back into this destroyed instance.
        mDeleteDialogSelector.setListener(null);
        mDeleteDialogSelector = null;
        if (null != mSaveTask) {
            mSaveTask.cancel(true);
        }
        if (mMoveToHelper != null) {
            mMoveToHelper.destroy();
            mMoveToHelper = null;
        }
        if (null != mPdcSaveSelectedTask) {
            mPdcSaveSelectedTask.cancel(true);
        }
        if (null != mPdcSaveAllTask) {
            mPdcSaveAllTask.cancel(true);
        }
        // Both burst tasks are cancelled here but not set to null, so hasManualBurstSaveTask still
        // returns true after destroy if either one was ever started.
        if (null != mManualBurstSaveSeparatelyTask) {
            mManualBurstSaveSeparatelyTask.cancel(true);
        }
        if (null != mManualBurstSaveAndDeleteTask) {
            mManualBurstSaveAndDeleteTask.cancel(true);
        }
        // This also clears mEncodingForShare. The shared dialog is then cancelled in case a
        // MenuExecutor action was still showing it.
        cancelAnimatedPhotoEncodeTask();
        mProgressDialog.cancel();
    }

    /**
     * Cancel the execution of AnimatedPhotoEncodeTask.
     */
    private void cancelAnimatedPhotoEncodeTask() {
        // cancelTask on the task object also cancels that encode's own progress dialog, through
        // the override in startAnimatedPhotoEncodeTask.
        if (mAnimatedPhotoEncodeTask != null) {
            mAnimatedPhotoEncodeTask.cancelTask();
        }
        // Cleared even when no task exists, so a later pause does not act on a share that is no
        // longer running.
        mEncodingForShare = false;
    }

    /**
     * Cancel the execution of ManualBurstSavetask.
     */
    public void cancelManualBurstSaveTask() {
        // Calls cancelSaveTask rather than cancel(true), which leaves the task objects in place.
        // destroy uses cancel(true) instead.
        if (null != mManualBurstSaveSeparatelyTask) {
            mManualBurstSaveSeparatelyTask.cancelSaveTask();
        }
        if (null != mManualBurstSaveAndDeleteTask) {
            mManualBurstSaveAndDeleteTask.cancelSaveTask();
        }
    }

    /**
     * Returns true if a manual burst save task has been started.
     *
     * @return True if there is a manual burst save task.
     */
    public boolean hasManualBurstSaveTask() {
        // The fields are never cleared after a task is started, so this reports whether either
        // task was ever started, not whether one is still running.
        return null != mManualBurstSaveSeparatelyTask || null != mManualBurstSaveAndDeleteTask;
    }

    @Override
    public void onProgressUpdate(int progress, ExecutorActions action) {
        // The progress value comes straight from MenuExecutor and is applied whichever action is
        // running.
        mProgressDialog.setProgress(progress);
    }

    @Override
    public void onSuccess(ExecutorActions action, ExecutorActionResult result) {
        // Success of any action only closes the dialog; results are not inspected here.
        mProgressDialog.cancel();
    }

    @Override
    public void onFailed(ExecutorActions action, ExecutorActionResult result) {
        // The dialog is closed for every failed action, but a failure toast is shown only for
        // deletes.
        mProgressDialog.cancel();
        if (ExecutorActions.DELETE_ITEMS == action) {
            Toast.makeText(mActivity, R.string.album_toast_playmemories_delete_failed_txt, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDeleteDialogFound(final int mode, final List<AlbumItem> selectedItems, final Runnable runnable) {
        // The default title is the singular or plural item message. Mode 1 may replace it with a
        // photo or video title, while mode 2 builds its own burst title in messageId.
        int size = selectedItems.size();
        int msgId = size == 1 ? R.string.album_msg_delete_item_title_txt :
                R.string.album_msg_delete_items_title_txt;

        // Mode 2 deletes entire bursts, mode 1 deletes plain items.
        int messageId = 0;
        // For mode 1 with one item, an IMAGE gets the photo title and a VIDEO gets the video
        // title. Any other media type keeps the generic singular title.
        switch (mode) {
            case 1:
                if (size == 1) {
                    AlbumItem item = selectedItems.get(ZERO_INDEX);

                    switch (item.getMediaType()) {
                        case IMAGE:
                            msgId = R.string.album_msg_delete_photo_title_txt;
                            break;
                        case VIDEO:
                            msgId = R.string.album_msg_delete_video_title_txt;
                            break;
                    }
                }
                break;
            case 2:
                int numberOfBursts = 0;
                // Counting stops at two covers, because only "one" or "more than one" changes the
                // text. For example, five selected covers stop the loop after the second.
                for (int i = 0; i < size && numberOfBursts < 2; i++) {
                    AlbumItem item = selectedItems.get(i);

                    if (item.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                        numberOfBursts++;
                    }
                }

                // With no burst cover in the list, messageId stays 0.
                if (numberOfBursts > 0) {
                    messageId = (numberOfBursts == 1) ? R.string.album_msg_delete_burst_title_txt :
                            R.string.album_msg_delete_bursts_title_txt;
                }
                break;
        }

        // Both branches pass the mode on to deletePermissionCheck, so a confirmed burst delete
        // runs with entire-bursts mode on and any other mode runs a plain delete.
        if (mode == 2) {
            String deleteDialogMessage = mActivity.getString(messageId);
            DialogHelper.showDeleteDialog(mActivity, deleteDialogMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deletePermissionCheck(2, selectedItems, runnable);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling rather than dismissing means the dialog's
                            // OnCancelListener runs, so declining also ends in
                            // TaskMonitor.restartTask.
                            dialogInterface.cancel();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            TaskMonitor.restartTask();
                        }
                    });
        } else {
            // Only the plural message takes the count as an argument. For example, 3 items give
            // getString(msgId, 3), while a single item uses the text as is. With no message id the
            // dialog gets an empty message.
            String deleteDialogMessage = msgId > 0 ?
                    (size > 1 ? mActivity.getString(msgId, size) : mActivity.getString(msgId)) : "";
            DialogHelper.showDeleteDialog(mActivity, deleteDialogMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deletePermissionCheck(1, selectedItems, runnable);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            TaskMonitor.restartTask();
                        }
                    });
        }
    }

    /**
     * The request code records both the delete kind and whether a runnable was passed: with no
     * runnable it is DELETE or DELETE_BURST, and with one it is the SELECTED variant. The delete
     * runs here only when the helper returns false; when it returns true, nothing more happens in
     * this call.
     */
    private void deletePermissionCheck(int mode, final List<AlbumItem> selectedItems, final Runnable runnable) {
        if (mode == 2) {
            if (!Utils.requestSdAccessPermissionIfNecessary(mActivity, selectedItems,
                    (runnable == null) ? REQUEST_STORAGE_ACCESS_DELETE_BURST :
                            REQUEST_STORAGE_ACCESS_DELETE_SELECTED_BURST)) {
                deleteBurstSdCard(selectedItems, runnable);
            }
        } else {
            if (!Utils.requestSdAccessPermissionIfNecessary(mActivity, selectedItems,
                    (runnable == null) ? REQUEST_STORAGE_ACCESS_DELETE :
                            REQUEST_STORAGE_ACCESS_DELETE_SELECTED)) {
                deleteSdCard(selectedItems, runnable);
            }
        }
    }

    public void deleteBurstSdCard(List<AlbumItem> selectedItems, Runnable runnable) {
        // Entire-bursts mode is set on the shared executor before the delete starts, so the
        // executor applies it to the whole selection.
        mMenuExecutor.setDeleteEntireBurstsMode(true);
        // Burst deletes always show the horizontal bar, sized to the number of selected items,
        // which onProgressUpdate then advances.
        mProgressDialog.showWidthHorizontalBar(R.string.album_msg_delete_txt, selectedItems.size());
        mMenuExecutor.startAction(ExecutorActions.DELETE_ITEMS, selectedItems);
        // The runnable runs right after the delete is started, not when MenuExecutor reports
        // success or failure.
        if (null != runnable) {
            runnable.run();
        }
    }

    public void deleteSdCard(List<AlbumItem> selectedItems, Runnable runnable) {
        // For example, 12 items show a bar with a maximum of 12, while 10 items start silently.
        if (selectedItems.size() > THRESHOLD_FOR_SHOWING_PROGRESS_DIALOG) {
            mProgressDialog.showWidthHorizontalBar(R.string.album_msg_delete_txt, selectedItems.size());
        }
        mMenuExecutor.startAction(ExecutorActions.DELETE_ITEMS, selectedItems);
        if (null != runnable) {
            runnable.run();
        }
    }

    /**
     * Creates the helper on demand, so calling this also makes a later moveTo possible.
     */
    public List<AlbumItem> getItemsToMove() {
        if (mMoveToHelper == null) {
            mMoveToHelper = new MoveToHelper();
        }
        return mMoveToHelper.getItemsToMove();
    }

    /**
     * Hides the items.
     *
     * @param selectedItems The items to hide.
     */
    public void hide(final List<AlbumItem> selectedItems) {
        hide(selectedItems, null);
    }

    /**
     * Hides the items.
     *
     * @param items The items to hide.
     * @param runnable Optional runnable to run when done.
     */
    public void hide(final List<AlbumItem> items, final Runnable runnable) {
        // The preference defaults to true, so the confirmation dialog shows until the user opts
        // out.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        final String hidePrefs = mActivity.getString(R.string.prefs_show_hide_dialog);
        if (prefs.getBoolean(hidePrefs, true)) {
            // Changes from the checkbox are staged in this editor and written only if the user
            // confirms. Declining drops them.
            final SharedPreferences.Editor editor = prefs.edit();
            DialogHelper.showHideDialog(mActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // apply writes asynchronously. For example, ticking the box stores false, and
                    // the next hide skips the dialog entirely.
                    editor.apply();
                    setPrivate(ExecutorActions.HIDE, items);
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The preference holds "show dialog", so it is the inverse of the "don't show
                    // again" box.
                    editor.putBoolean(hidePrefs, !isChecked);
                }
            });
        } else {
            // With the dialog turned off, the items are hidden and the runnable runs at once, in
            // the same order as the confirm path.
            setPrivate(ExecutorActions.HIDE, items);
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Un-hides all the items.
     *
     * @param selectedItems The items to unhide.
     */
    public void unHide(final List<AlbumItem> selectedItems) {
        // Unhiding never asks for confirmation; it only goes through the same progress threshold
        // as hide.
        setPrivate(ExecutorActions.UNHIDE, selectedItems);
    }

    /**
     * Deletes items.
     *
     * @param selectedItems the items to delete
     * @param runnable Optional runnable to run when done.
     */
    public void delete(List<AlbumItem> selectedItems, Runnable runnable) {
        // Under a monkey configuration that disables deletes, the call does nothing, and the
        // runnable is not run either.
        if (!MonkeyUtils.isDisabled(MonkeySetting.DELETE)) {
            showDeleteDialog(selectedItems, runnable);
        }
    }

    /**
     * Executes a action to rotate a item.
     *
     * @param selectedItems The selected items.
     * @param view The anchor view to show the popup over.
     */
    public void rotate(final List<AlbumItem> selectedItems, View view) {
        // Anything missing makes the call a no-op, because both the popup anchor and the first
        // item's path are required.
        if (selectedItems == null || selectedItems.isEmpty() || view == null) {
            return;
        }
        AlbumPopupMenuItems listItems = new AlbumPopupMenuItems();
        final List<AlbumItem> items = selectedItems;
        // Only the first item's file is checked for SD card access, even though the chosen
        // rotation applies to every selected item.
        final String path = selectedItems.get(0).getFileUri();

        listItems.addItem(R.drawable.fullscreen_rotate_right, R.string.fullscreen_rotate_right_txt,
                new AlbumPopupMenuItems.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                        // Each direction asks with its own request code. The rotation runs here
                        // only if the helper returns false.
                        if (!Utils.requestSdAccessPermissionIfNecessary(mActivity, path,
                                REQUEST_STORAGE_ACCESS_ROTATE_RIGHT)) {
                            rotateAction(IddActionRotateEvent.Rotation.ROTATE_RIGHT, items);
                        }
                    }
                });

        listItems.addItem(R.drawable.fullscreen_rotate_left, R.string.fullscreen_rotate_left_txt,
                new AlbumPopupMenuItems.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                        if (!Utils.requestSdAccessPermissionIfNecessary(mActivity, path,
                                REQUEST_STORAGE_ACCESS_ROTATE_LEFT)) {
                            rotateAction(IddActionRotateEvent.Rotation.ROTATE_LEFT, items);
                        }
                    }
                });

        listItems.addItem(R.drawable.fullscreen_rotate_180, R.string.fullscreen_rotate_180_txt,
                new AlbumPopupMenuItems.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                        if (!Utils.requestSdAccessPermissionIfNecessary(mActivity, path,
                                REQUEST_STORAGE_ACCESS_ROTATE_180)) {
                            rotateAction(IddActionRotateEvent.Rotation.ROTATE_180, items);
                        }
                    }
                });

        // The popup is at least the min-width dimension wide and is anchored to the given view.
        int menuWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.popup_menu_min_width);
        AlbumPopupMenu dropdownMenu = new AlbumPopupMenu(mActivity, view, menuWidth, listItems);
        dropdownMenu.show();
    }

    /**
     * Each rotation is recorded as an IDD event. For a 180 rotation the event is tracked before
     * the action starts; for left and right it is tracked after.
     */
    public void rotateAction(IddActionRotateEvent.Rotation rotation, List<AlbumItem> selectedItems) {
        if (IddActionRotateEvent.Rotation.ROTATE_RIGHT.equals(rotation)) {
            rotateRight(selectedItems);
            IddActionRotateEvent.trackEvent(rotation);
        } else if (IddActionRotateEvent.Rotation.ROTATE_LEFT.equals(rotation)) {
            rotateLeft(selectedItems);
            IddActionRotateEvent.trackEvent(rotation);
        } else if (IddActionRotateEvent.Rotation.ROTATE_180.equals(rotation)) {
            IddActionRotateEvent.trackEvent(rotation);
            rotate180(selectedItems);
        }
    }

    /**
     * Marks or unmarks items as favorites.
     *
     * @param selectedItems The items.
     * @param setFavorite True if the items should be marked as favorite.
     */
    public void setFavorite(List<AlbumItem> selectedItems, boolean setFavorite) {
        // The loop filters selectedItems in place, so the caller's list is changed by this call.
        int numberOfSelected = selectedItems.size();
        int i = 0;

        // The index moves forward only when an item is kept, because removing one shifts the next
        // item into the current slot. For example, with setFavorite true and items [favorite,
        // plain, unrateable], the first and third are removed and only the plain item stays.
        while (i < numberOfSelected) {
            AlbumItem albumItem = selectedItems.get(i);
            if (!albumItem.hasActionSupport(AlbumItemActions.RATE)
                    || setFavorite == albumItem.isFavorite()) {
                selectedItems.remove(i);
                numberOfSelected--;
            } else {
                i++;
            }
        }

        // If every item is filtered out, nothing starts and no dialog appears.
        if (numberOfSelected <= 0) {
            return;
        }

        // With the light weight of 1 ms per item, the spinner shows only above 1000 items. For
        // example, 1001 items show it and 1000 do not.
        if (numberOfSelected * SHOW_PROGRESS_WEIGHT_LIGHT_MS > SHOW_PROGRESS_THRESHOLD_MS) {
            int id = setFavorite
                    ? R.string.album_msg_adding_to_favorites_txt
                    : R.string.album_msg_removing_from_favorites_txt;
            mProgressDialog.showWithSpinner(id);
        }

        ExecutorActions action = setFavorite ? ExecutorActions.SET_FAVORITE : ExecutorActions.CLEAR_FAVORITE;
        mMenuExecutor.startAction(action, selectedItems);
    }

    public void geoTag(List<AlbumItem> selectedItems) {
        // Show a progress dialog only when the estimated time is long
        int numberOfItems = clampNumberOfSelectedForAction(ExecutorActions.GEOTAG, selectedItems.size());
        if (numberOfItems * SHOW_PROGRESS_WEIGHT_HEAVY_MS > SHOW_PROGRESS_THRESHOLD_MS) {
            mProgressDialog.showWithSpinner(R.string.album_msg_tag_txt);
        }

        mMenuExecutor.startAction(ExecutorActions.GEOTAG, selectedItems);
    }

    public void showOnMap(List<AlbumItem> selectedItems) {
        // Only the first item's coordinates and URI are used. An invalid location opens the
        // location editor instead of the map.
        AlbumItem firstItem = selectedItems.get(ZERO_INDEX);
        double latitude = firstItem.getLatitude();
        double longitude = firstItem.getLongitude();
        if (Utils.isValidLocation(latitude, longitude)) {
            IntentHelper.startShowOnMap(mActivity, firstItem.getContentUri());
        } else {
            IntentHelper.startEditLocation(mActivity, firstItem.getMimeType(),
                    firstItem.getContentUri());
        }
    }

    public void download(List<AlbumItem> selectedItems) {
        // Download only works for one item
        if (selectedItems.size() == 1) {
            AlbumItem albumItem = selectedItems.get(ZERO_INDEX);
            Context applicationContext = mActivity.getApplicationContext();
            // The check uses the application context, and the download request goes to
            // DownloadProxy only when connectivity is present.
            if (!Utils.hasNetworkConnectivity(applicationContext)) {
                ToastHelper.showNoNetworkConnection(applicationContext);
            } else {
                DownloadProxy.requestSocialCloud(applicationContext, albumItem);
            }
        }
    }

    public void createShortcut(final Album local) {
        // Only LocalAlbum instances with a valid bucket id get a shortcut. Any other album returns
        // without feedback.
        if (MonkeyUtils.isDisabled(MonkeySetting.CREATE_SHORTCUTS)) {
            return;
        }
        if (local instanceof LocalAlbum) {
            final LocalAlbum localAlbum = (LocalAlbum)local;
            if (!MediaStoreUtil.isValidId(localAlbum.getBucketId())) {
                return;
            }
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    new Shortcut().create(mActivity, localAlbum.getTitle(), localAlbum.getBucketId(),
                            localAlbum.getType());
                }
            };
            // Shortcut creation runs on the shared executor, off the calling thread, while holding
            // the activity through the runnable.
            MultiThreadedExecutor.INSTANCE.execute(task);
        }
    }

    public void share(List<AlbumItem> selectedItems) {
        // One item uses the single-item chooser; any other count, including zero, goes through
        // SelectionData and the multi-item chooser.
        if (selectedItems.size() == 1) {
            IntentHelper.startSendItemChooser(mActivity, selectedItems.get(ZERO_INDEX));
        } else {
            SelectionData data = SelectionData.newInstance(selectedItems, true);
            IntentHelper.startSendItemsChooser(mActivity, data.getUris(), data.getMimeType());
        }
    }

    public void shareToLatestApp(AlbumItem item) {
        IntentHelper.sendItemToLatest(mActivity, item);
    }

    public void shareSoundPhoto(List<AlbumItem> selectedItems) {
        // The instance is kept so that pause can cancel it. A new share replaces the previous one
        // without cancelling it.
        mShareSoundPhoto = new ShareSoundPhoto(mActivity, selectedItems.get(ZERO_INDEX));
        mShareSoundPhoto.share();
    }

    public void shareBurstPhoto(List<AlbumItem> selectedItems) {
        doShareBurstPhoto(selectedItems.get(ZERO_INDEX));
    }

    public void shareBurstPhoto(AlbumItem item) {
        doShareBurstPhoto(item);
    }

    private void doShareBurstPhoto(final AlbumItem item) {
        ShareBurstSelector.SelectListener selectListener = new ShareBurstSelector.SelectListener() {
            @Override
            public void onPhotoSelected() {
                // Choosing the still photo shares the cover item's shareable URI, tagged as a
                // cover share.
                Intent intent = IntentHelper.createSendIntent(Utils.createSharableUri(item),
                        item.getMimeType(), IddShareEvent.ShareAsNotOriginal.COVER);
                IntentHelper.startSendChooser(mActivity, intent);
            }

            @Override
            public void onAnimationVideoSelected() {
                // Choosing the animation starts an encode for sharing with no notification view.
                // The share chooser opens from onEncodeCompleted once encoding succeeds.
                startAnimatedPhotoEncodeTask(mActivity, item, true, null);
            }
        };

        ShareBurstSelector shareBurstSelector = new ShareBurstSelector(mActivity, selectListener);
        shareBurstSelector.select();
    }

    public void shareSoundPhoto(AlbumItem item) {
        mShareSoundPhoto = new ShareSoundPhoto(mActivity, item);
        mShareSoundPhoto.share();
    }

    public void addToCollage(List<AlbumItem> selectedItems) {
        // Items without a content URI are skipped, and no collage intent is sent if none are left.
        ArrayList<Uri> collageUris = new ArrayList<Uri>();
        for (AlbumItem albumItem : selectedItems) {
            Uri uri = albumItem.getContentUri();
            if (uri != null) {
                collageUris.add(uri);
            }
        }
        if (collageUris.size() > 0) {
            IntentHelper.startCreateCollage(mActivity, collageUris);
        }
    }

    public void showDetails(AlbumItem item) {
        // The fragment is kept so that onDateTimeSet can reach the one currently showing.
        mDetailsFragment = DetailsFragment.newInstance(item);
        mDetailsFragment.show(mActivity.getFragmentManager(), "details_fragment");
    }

    public void showDetails(List<AlbumItem> selectedItems) {
        mDetailsFragment = DetailsFragment.newInstance(selectedItems.get(ZERO_INDEX));
        mDetailsFragment.show(mActivity.getFragmentManager(), "details_fragment");
    }

    public void onDateTimeSet() {
        mDetailsFragment.onDateTimeSet();
    }

    public void useAs(AlbumItem item) {
        // A null attachable URI is only logged; the user gets no feedback.
        Uri uri = Utils.createAttachableUri(item);
        if (uri != null) {
            IntentHelper.startUseAsChooser(mActivity, uri, item.getMimeType());
        } else {
            Logger.d("Failed to create attachable uri");
        }
    }

    public void editNameTags(AlbumItem item) {
        FaceUtils.startEditNameTags(mActivity, item.getContentUri(), item.getMimeType());
    }

    public void editNameTags(List<AlbumItem> selectedItems) {
        // Only the first selected item is edited.
        AlbumItem item = selectedItems.get(ZERO_INDEX);
        editNameTags(item);
    }

    public void editName(Album cluster) {
        // Any album other than a FaceAlbum is ignored.
        if (cluster instanceof FaceAlbum) {
            FaceAlbum faceAlbum = (FaceAlbum)cluster;
            FaceUtils.startEditName(mActivity, faceAlbum.getClusterId());
        }
    }

    public void print(List<AlbumItem> selectedItems) {
        // Only the first item is printed, with its width and height. A missing file is logged, not
        // reported to the user.
        try {
            AlbumItem item = selectedItems.get(ZERO_INDEX);
            String fileName = Utils.getFileNameFromPath(item.getFileUri(), false);
            Utils.print(mActivity, fileName, item.getContentUri(), item.getWidth(), item.getHeight());
        } catch (FileNotFoundException e) {
            Logger.e("File not found during print", e);
        }
    }

    public void saveSeparately(AlbumItem item) {
        // The copy is saved under the DCIM directory. The task is stored so that destroy can
        // cancel it.
        mSaveTask = new SaveImageTask(mActivity.getApplicationContext(),
                item.getContentUri(), item.getMimeType(), Environment.DIRECTORY_DCIM).execute();
    }

    public void edit(AlbumItem selectedItem) {
        IntentHelper.startEditor(mActivity, selectedItem.getContentUri(), selectedItem.getMimeType(),
                selectedItem.getSomcMediaType());
    }

    public void edit(List<AlbumItem> selectedItems) {
        AlbumItem item = selectedItems.get(ZERO_INDEX);
        IntentHelper.startEditor(mActivity, item.getContentUri(), item.getMimeType(), item.getSomcMediaType());
    }

    public void trim(AlbumItem selectedItem) {
        IntentHelper.startVideoTrimmer(mActivity, selectedItem.getContentUri(), selectedItem.getMimeType());
    }

    public void trim(List<AlbumItem> selectedItems) {
        AlbumItem item = selectedItems.get(ZERO_INDEX);
        IntentHelper.startVideoTrimmer(mActivity, item.getContentUri(), item.getMimeType());
    }

    /**
     * A rating goes straight to the executor without any progress dialog of its own.
     */
    public void rate(Rater rater) {
        mMenuExecutor.startAction(rater);
    }

    /**
     * Replaces any items staged earlier; moveTo then moves whatever was staged last.
     */
    public void prepareMove(List<AlbumItem> selectedItems) {
        if (mMoveToHelper == null) {
            mMoveToHelper = new MoveToHelper();
        }
        mMoveToHelper.setItemsToMove(selectedItems);
    }

    public void moveTo(String path, final UserActionListener actionListener) {
        // With a null actionListener, the move runs with a null helper listener and its outcome is
        // not reported.
        MoveToHelper.MoveToHelperListener listener = null;
        if (actionListener != null) {
            listener = new MoveToHelper.MoveToHelperListener() {
                @Override
                public void onMoveComplete(MoveResult result) {
                    actionListener.onActionCompleted(result);
                }

                @Override
                public void onMoveFailed(MoveResult result) {
                    actionListener.onActionFailed(result);
                }

                @Override
                public void onMoveCanceled(MoveResult result) {
                    actionListener.onActionCanceled(result);
                }
            };
        }
        mMoveToHelper.doMove(mActivity, path, listener);
    }

    public void saveSelectedPdcPhoto(final AlbumItem selectedItem, final ItemSaveTaskActionManager actionManager) {
        // If the dialog helper returns true, the save starts only from the dialog's click. If it
        // returns false, the save starts right away.
        if (!DialogHelper.showSaveSelectedPdcPhotoDialog(mActivity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPdcSaveSelectedTask(mActivity, selectedItem, actionManager);
            }
        })) {
            startPdcSaveSelectedTask(mActivity, selectedItem, actionManager);
        }
    }

    /**
     * Two button listeners are built and handed to the choice dialog. Each tries its own
     * confirmation dialog first and falls back to starting the save directly, with that path's
     * request code.
     */
    public void saveSelectedManualBurstPhotos(final List<AlbumItem> items, final AlbumItem selectedItem,
            final ItemSaveTaskActionManager saveSeparatelyActionManager,
            final ItemSaveTaskActionManager saveAndDeleteActionManager,
            final IddSaveBurstImageEvent iddEvent) {
        View.OnClickListener genericOnClickListener;

        genericOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showSaveSeparatelyManualBurstPhotosDialog(items, selectedItem, saveSeparatelyActionManager,
                        iddEvent)) {
                    startManualBurstSaveTask(items, selectedItem, saveSeparatelyActionManager, iddEvent,
                            REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_SEPARATELY);
                }
            }
        };
        View.OnClickListener saveSeparatelyOnClickListener = genericOnClickListener;

        genericOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showManualBurstSaveAndDeletePhotosDialog(items, selectedItem, saveAndDeleteActionManager,
                        iddEvent)) {
                    startManualBurstSaveTask(items, selectedItem, saveAndDeleteActionManager, iddEvent,
                            REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_AND_DELETE);
                }
            }
        };
        View.OnClickListener saveAndDeleteOnClickListener = genericOnClickListener;

        // The cast requires the hosting activity to be a FragmentActivity. The item count is
        // passed so the dialog can show how many photos are affected.
        DialogHelper.showSaveSelectedManualBurstPhotoDialog((FragmentActivity)mActivity,
                saveSeparatelyOnClickListener, saveAndDeleteOnClickListener, items.size());
    }

    private boolean showSaveSeparatelyManualBurstPhotosDialog(final List<AlbumItem> items,
            final AlbumItem selectedItem, final ItemSaveTaskActionManager saveSeparatelyActionManager,
            final IddSaveBurstImageEvent iddEvent) {
        // Returns the dialog helper's result. A true value means the save starts later from the
        // confirm click, through the same permission check.
        return DialogHelper.showSaveSeparatelyManualBurstPhotosDialog(mActivity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startManualBurstSaveTask(items, selectedItem, saveSeparatelyActionManager, iddEvent,
                                REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_SEPARATELY);
                    }
                });
    }

    /**
     * Starts the task that saves the manual burst items separately.
     *
     * @param items The items to save.
     * @param coverItem The cover item.
     * @param actionManager The action manager to receive events.
     * @param iddEvent The idd event to track.
     */
    public void startManualBurstSaveSeparatelyTask(final List<AlbumItem> items, final AlbumItem coverItem,
            final ItemSaveTaskActionManager actionManager, final IddSaveBurstImageEvent iddEvent) {
        // The event is tracked before any earlier task of the same kind is cancelled and replaced.
        trackBurst(true, iddEvent);

        if (null != mManualBurstSaveSeparatelyTask) {
            mManualBurstSaveSeparatelyTask.cancel(true);
        }
        mManualBurstSaveSeparatelyTask = new ManualBurstSaveSeparatelyTask(mActivity, actionManager, items);
        mManualBurstSaveSeparatelyTask.execute(coverItem);
    }

    private boolean showManualBurstSaveAndDeletePhotosDialog(final List<AlbumItem> items,
            final AlbumItem selectedItem, final ItemSaveTaskActionManager saveAndDeleteActionManager,
            final IddSaveBurstImageEvent iddEvent) {
        return DialogHelper.showSaveAndDeleteManualBurstPhotosDialog(mActivity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startManualBurstSaveTask(items, selectedItem, saveAndDeleteActionManager, iddEvent,
                                REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_AND_DELETE);
                    }
                });
    }

    /**
     * Starts the manual burst save and delete task.
     *
     * @param items The items to save.
     * @param coverItem The cover item.
     * @param actionManager The action manager to receive events.
     * @param iddEvent The idd event to track.
     */
    public void startManualBurstSaveAndDeleteTask(final List<AlbumItem> items, final AlbumItem coverItem,
            final ItemSaveTaskActionManager actionManager, final IddSaveBurstImageEvent iddEvent) {
        // Same order as the save-separately path, with the event marked as not saved separately.
        trackBurst(false, iddEvent);

        if (null != mManualBurstSaveAndDeleteTask) {
            mManualBurstSaveAndDeleteTask.cancel(true);
        }
        mManualBurstSaveAndDeleteTask = new ManualBurstSaveAndDeleteTask(mActivity, actionManager, items);
        mManualBurstSaveAndDeleteTask.execute(coverItem);
    }

    private void startManualBurstSaveTask(final List<AlbumItem> items, final AlbumItem selectedItem,
            final ItemSaveTaskActionManager actionManager, final IddSaveBurstImageEvent iddEvent, final int request) {
        // The permission check uses the selected item's file. The request code then decides which
        // task starts, so any code other than SAVE_SEPARATELY starts save-and-delete.
        if (!Utils.requestSdAccessPermissionIfNecessary(mActivity, selectedItem.getFileUri(), request)) {
            if (request == REQUEST_STORAGE_ACCESS_MANUAL_BURST_SAVE_SEPARATELY) {
                startManualBurstSaveSeparatelyTask(items, selectedItem, actionManager, iddEvent);
            } else {
                startManualBurstSaveAndDeleteTask(items, selectedItem, actionManager, iddEvent);
            }
        }
    }

    /**
     * The flag tells the event which of the two burst save paths was chosen.
     */
    private void trackBurst(boolean saveSeparately, IddSaveBurstImageEvent iddEvent) {
        IddSaveBurstImageEvent.trackEvent(iddEvent, saveSeparately);
    }

    private void startPdcSaveSelectedTask(final Activity activity, final AlbumItem selectedItem,
            final ItemSaveTaskActionManager actionManager) {
        Context applicationContext = activity.getApplicationContext();
        // A previous selected-photo save is cancelled, so at most one is held. It gets the
        // application context, not the activity.
        if (null != mPdcSaveSelectedTask) {
            mPdcSaveSelectedTask.cancel(true);
        }
        mPdcSaveSelectedTask = new PdcSaveSelectedTask(applicationContext, actionManager);
        mPdcSaveSelectedTask.execute(selectedItem);
    }

    /**
     * Returns false when the menu has no such item, which lets hideMenuItems detect a menu that
     * does not match the chosen option list.
     */
    private boolean setVisible(Menu menu, int action, boolean visible) {
        MenuItem menuItem = menu.findItem(action);
        if (menuItem == null) {
            return false;
        }
        menuItem.setVisible(visible);
        return true;
    }

    /**
     * The boolean sets the enabled state, despite its name. Returns false on a missing item, like
     * setVisible.
     */
    private boolean setEnable(Menu menu, int action, boolean visible) {
        MenuItem menuItem = menu.findItem(action);
        if (menuItem == null) {
            return false;
        }
        menuItem.setEnabled(visible);
        return true;
    }

    /**
     * Hides the options of the given menu.
     *
     * @param menu The menu to show the selection mode options in.
     * @param menuId The menuId.
     * @return true - all items has been found and hidden
     */
    public boolean hideMenuItems(Menu menu, int menuId) {
        // The menu resource id picks which option list to hide. Both create-folder menus share one
        // list, and any unknown menu falls back to the general selection options.
        List<Integer> options;
        switch (menuId) {
            case R.menu.burst_selectmode_options_menu:
                options = BURST_OPTIONS_MENU;
                break;
            case R.menu.create_folder_selectmode_options_menu:
            case R.menu.create_folder_from_landing_view_menu:
                options = CREATE_FOLDER_OPTIONS_MENU;
                break;
            case R.menu.create_highlight_movie_options:
                options = CREATE_HIGHLIGHT_MOVIE_OPTIONS_MENU;
                break;
            case R.menu.move_items_selectmode_options_menu:
                options = MOVE_ITEMS_OPTIONS_MENU;
                break;
            default:
                options = OPTIONS_MENU;
                break;
        }

        // Stops at the first option the menu lacks. Options earlier in the list stay hidden, and
        // the false result makes updateMenuItems skip the rest of its update.
        for (Integer option : options) {
            if (!setVisible(menu, option, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Updates the visibility of the menu items for the current selection.
     *
     * @param menu The menu to show the selection mode options in.
     * @param selectedItems The current selected items.
     */
    public void updateMenuItems(Menu menu, List<AlbumItem> selectedItems, Album currentAlbum,
            int adapterCount, int menuId) {
        // A menu that doesn't contain every option of its list is left as hideMenuItems left it,
        // and the select-all option is not touched either.
        if (!hideMenuItems(menu, menuId)) {
            return;
        }

        // Show select all only while not all items are selected.
        setVisible(menu, R.id.selectmode_option_select_all, selectedItems.size() < adapterCount);

        // Uses the same menu id dispatch as hideMenuItems, so each update method shows options
        // only from the list that was just hidden.
        switch (menuId) {
            case R.menu.burst_selectmode_options_menu:
                updateBurstSelectModeOptionsMenu(menu, selectedItems);
                break;
            case R.menu.create_folder_selectmode_options_menu:
            case R.menu.create_folder_from_landing_view_menu:
                updateCreateFolderOptionsMenu(menu, selectedItems);
                break;
            case R.menu.create_highlight_movie_options:
                updateCreateHighlightMovieOptionsMenu(menu, selectedItems);
                break;
            case R.menu.move_items_selectmode_options_menu:
                updateMoveItemsOptionsMenu(menu, selectedItems);
                break;
            default:
                updateSelectModeOptionsMenu(menu, selectedItems, currentAlbum);
                break;
        }
    }

    /**
     * The option is always shown but is enabled only with at least one selected item.
     */
    private void updateCreateFolderOptionsMenu(Menu menu, List<AlbumItem> selectedItems) {
        setVisible(menu, R.id.selectmode_option_create_folder, true);
        setEnable(menu, R.id.selectmode_option_create_folder, selectedItems.size() > 0);
    }

    private void updateMoveItemsOptionsMenu(Menu menu, List<AlbumItem> selectedItems) {
        setVisible(menu, R.id.selectmode_option_move_items, true);
        setEnable(menu, R.id.selectmode_option_move_items, selectedItems.size() > 0);
    }

    private void updateCreateHighlightMovieOptionsMenu(Menu menu, List<AlbumItem> selectedItems) {
        // Without multi-item support in the movie creator, the option stays hidden whatever the
        // selection.
        if (!DependencyManager.isAvailable(mActivity, AlbumDependency.MOVIE_CREATOR_SEND_MULTIPLE_SUPPORT)) {
            setVisible(menu, R.id.option_create_highlight_movie, false);
            return;
        }
        setVisible(menu, R.id.option_create_highlight_movie, true);
        setEnable(menu, R.id.option_create_highlight_movie, selectedItems.size() > 0);
    }

    private void updateBurstSelectModeOptionsMenu(Menu menu, List<AlbumItem> selectedItems) {
        // Hidden rather than disabled when nothing is selected, unlike the create-folder and move
        // options.
        setVisible(menu, R.id.selectmode_option_save_manual_burst, selectedItems.size() > 0);
    }

    private void updateSelectModeOptionsMenu(Menu menu, List<AlbumItem> selectedItems, Album currentAlbum) {

        final SparseBooleanArray menuSettingsMap = mMenuSettings;
        // Geotagging requires all three: the maps dependency, Wi-Fi and mobile data permission,
        // and an available map app.
        boolean maps = DependencyManager.isAvailable(mActivity, AlbumDependency.MAPS);
        boolean hasWifiPolicy = AppPermissionSettings.isAuthorized(mActivity, Permission.WIFI_MOBILE_DATA);
        boolean hasGoogleMaps = Utils.isMapAvailable(mActivity);
        boolean isGeoTaggingAvailable = hasWifiPolicy && maps && hasGoogleMaps;
        boolean editor = DependencyManager.isAvailable(mActivity, AlbumDependency.PHOTO_EDITOR);
        // The application object must implement PlayOnManagerFactoryInterface, or this cast
        // throws. Play-on is offered only for an available manager of the LEGACY type.
        PlayOnManagerInterface playOnManager = ((PlayOnManagerFactoryInterface)mActivity.getApplication()
                ).getPlayOnManager();
        boolean isPlayOnAvailable = playOnManager.isAvailable() && PlayOnManagerInterface.Type.LEGACY
                .equals(playOnManager.getType());
        boolean musicSlideshowEnabled = MusicSlideshowUtil.isMusicSlideshowAvailable(mActivity);
        boolean ratingHelperCheck = RatingHelper.isRatingSupported();
        int countSelected = selectedItems.size();

        // Clearing makes every key start from the default true in setMenuOption, so an earlier
        // selection leaves no trace.
        menuSettingsMap.clear();

        // Sharing, geotagging and collage are not offered for more than 500 items
        boolean noShare = countSelected > 500;
        // A null album is treated as UNKNOWN, so the remove-favorite option needs a non-null
        // favorites album.
        ContentTypes type = currentAlbum != null ? currentAlbum.getType() : ContentTypes.UNKNOWN;
        setMenuOption(menuSettingsMap,
                R.id.selectmode_option_remove_as_favorite,
                countSelected > 0 && type.equals(ContentTypes.FAVORITES));
        // Move-to needs a selection and either the landing view or an album with MOVE support.
        // This key is not in OPTIONS_MENU, so it is also shown or hidden from here.
        boolean isSupportMoveTo = isSupportMoveTo(currentAlbum) && countSelected > 0;
        setMenuOption(menuSettingsMap, R.id.selectmode_option_move_to, isSupportMoveTo);
        setMenuOption(menuSettingsMap, R.id.selectmode_option_create_folder, isLanding() && countSelected > 0);
        // Play-on needs support from the album as well as from every item.
        boolean canThrow = currentAlbum != null && currentAlbum.hasActionSupport(AlbumActions.THROW);
        // The highlight movie key is only added when the dependency exists; otherwise the menu
        // item keeps whatever visibility it already has.
        if (DependencyManager.isAvailable(mActivity, AlbumDependency.MOVIE_CREATOR_SEND_MULTIPLE_SUPPORT)) {
            setMenuOption(menuSettingsMap, R.id.option_create_highlight_movie, countSelected > 0);
        }

        // An option stays visible only if every item that sets it allows it
        boolean ratingCheck = false;
        // With an empty selection, no per-item keys are added, so delete, hide, share and the
        // others stay hidden from hideMenuItems.
        for (AlbumItem item : selectedItems) {
            setMenuOption(menuSettingsMap, R.id.selectmode_option_delete,
                    item.hasActionSupport(AlbumItemActions.DELETE)
                            || item.hasActionSupport(AlbumItemActions.REMOVE_FROM_ALBUM)
            );
            // A hidden item only affects delete and unhide. Skipping the rest means that, for
            // example, a mix of hidden and shown items can still offer share if every shown item
            // supports it.
            if (item.isPrivate()) {
                setMenuOption(menuSettingsMap, R.id.selectmode_option_unhide,
                        item.hasActionSupport(AlbumItemActions.HIDE));
                continue;
            }
            setMenuOption(menuSettingsMap, R.id.selectmode_option_hide,
                    item.hasActionSupport(AlbumItemActions.HIDE));
            // Add-as-favorite is set to true at most once and never to false, so one rateable
            // non-favorite item is enough to show it, provided rating is supported.
            if (!ratingCheck && ratingHelperCheck
                    && item.hasActionSupport(AlbumItemActions.RATE) && !item.isFavorite()) {
                setMenuOption(menuSettingsMap, R.id.selectmode_option_add_as_favorite, true);
                ratingCheck = true;
            }
            // Over 500 items forces share, geotag and collage to false, and because false sticks,
            // the whole selection loses them.
            setMenuOption(menuSettingsMap, R.id.selectmode_option_share,
                    item.hasActionSupport(AlbumItemActions.SHARE) && !noShare);
            setMenuOption(menuSettingsMap, R.id.selectmode_option_addgeotag,
                    isGeoTaggingAvailable && !noShare && item.hasActionSupport(AlbumItemActions.EDIT_GEOTAG));
            setMenuOption(menuSettingsMap, R.id.selectmode_option_playon,
                    isPlayOnAvailable && canThrow && item.hasActionSupport(AlbumItemActions.THROW));
            setMenuOption(menuSettingsMap, R.id.selectmode_option_musicslideshow,
                    item.hasActionSupport(AlbumItemActions.SENSME_SLIDESHOW) && musicSlideshowEnabled);
            setMenuOption(menuSettingsMap, R.id.selectmode_option_create_collage,
                    item.hasActionSupport(AlbumItemActions.EDIT_PHOTO) && editor && !noShare);
        }

        // Only the keys written during this call are applied. Both the field and the local alias
        // name the same map.
        for (int i = 0, size = mMenuSettings.size(); i < size; i++) {
            setVisible(menu, mMenuSettings.keyAt(i), mMenuSettings.valueAt(i));
        }
    }

    /**
     * Updates the hidden state for a list of items.
     *
     * @param action The action to perform.
     * @param selectedItems The list of items to update.
     */
    private void setPrivate(ExecutorActions action, List<AlbumItem> selectedItems) {
        // Show a progress dialog only when the estimated time is long
        int itemCount = selectedItems.size();
        // Same light estimate as setFavorite: the spinner appears only above 1000 items.
        if (itemCount * SHOW_PROGRESS_WEIGHT_LIGHT_MS > SHOW_PROGRESS_THRESHOLD_MS) {
            mProgressDialog.showWithSpinner(R.string.album_msg_updating_message_txt);
        }

        mMenuExecutor.startAction(action, selectedItems);
    }

    /**
     * A stored false can never be turned back to true; only a true or missing key is overwritten.
     * For example, true, false, true for one key ends as false.
     */
    private void setMenuOption(SparseBooleanArray menuOptions, int menuItem, boolean visible) {
        if (menuOptions.get(menuItem, true)) {
            menuOptions.put(menuItem, visible);
        }
    }

    private void showDeleteDialog(final List<AlbumItem> selectedItems, final Runnable runnable) {
        final int size = selectedItems.size();

        // An empty list or a null first item ends the call without a dialog, and the runnable is
        // not run.
        if (size == 0) {
            return;
        }
        AlbumItem item = selectedItems.get(FULLSCREEN_ITEM_INDEX);

        if (item == null) {
            return;
        }
        // The lookup reports back through onDeleteDialogFound, which shows the matching
        // confirmation.
        mDeleteDialogSelector.find(selectedItems, mActivity, runnable);
    }

    /**
     * Deletes are never capped. Every other action counts at most 500 items for the progress
     * estimate, even though all selected items are still processed.
     */
    private int clampNumberOfSelectedForAction(ExecutorActions action, int numberSelected) {
        if (action != ExecutorActions.DELETE_ITEMS && numberSelected > 500) {
            return 500;
        } else {
            return numberSelected;
        }
    }

    private void rotateRight(List<AlbumItem> selectedItems) {
        rotate(ExecutorActions.ROTATE_RIGHT, selectedItems);
    }

    private void rotateLeft(List<AlbumItem> selectedItems) {
        rotate(ExecutorActions.ROTATE_LEFT, selectedItems);
    }

    private void rotate180(List<AlbumItem> selectedItems) {
        rotate(ExecutorActions.ROTATE_180, selectedItems);
    }

    /**
     * The action starts before the spinner is shown; only the first item's media type decides
     * whether a spinner appears.
     */
    private void rotate(ExecutorActions action, List<AlbumItem> selectedItems) {
        mMenuExecutor.startAction(action, selectedItems);

        if (shouldShowRotateActionProgress(selectedItems.get(ZERO_INDEX))) {
            mProgressDialog.showWithSpinner(R.string.album_msg_updating_title_txt);
        }
    }

    /**
     * Spinners are shown only for the composite covers listed here. A plain photo rotates without
     * one.
     */
    private boolean shouldShowRotateActionProgress(AlbumItem item) {
        SomcMediaType somcMediaType = item.getSomcMediaType();
        switch (somcMediaType) {
            case TIMESHIFT_COVER:
            case BURST_COVER:
            case PREDICTIVE_CAPTURE_COVER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Same dialog-or-immediate pattern as saveSelectedPdcPhoto, but with the save-all task.
     */
    public void saveAllPdcPhotos(final AlbumItem selectedItem, final ItemSaveTaskActionManager actionManager) {
        if (!DialogHelper.showSaveAllPdcPhotosDialog(mActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startPdcSaveAllTask(mActivity, selectedItem, actionManager);
                }
        })) {
            startPdcSaveAllTask(mActivity, selectedItem, actionManager);
        }
    }

    /**
     * Any previous save-all task is cancelled and replaced, so at most one is held.
     */
    private void startPdcSaveAllTask(final Activity activity, final AlbumItem selectedItem,
            final ItemSaveTaskActionManager actionManager) {
        Context applicationContext = activity.getApplicationContext();
        if (null != mPdcSaveAllTask) {
            mPdcSaveAllTask.cancel(true);
        }
        mPdcSaveAllTask = new PdcSaveAllTask(applicationContext, actionManager);
        mPdcSaveAllTask.execute(selectedItem);
    }

    /**
     * Create an animation video from the selected burst album item.
     *
     * @param item The burst item to encode.
     * @param rootView The view to show the completion notification in, or null for none.
     */
    public void createManualBurstAnimation(AlbumItem item, View rootView) {
        // rootView may be null, in which case the export completes without any on-screen
        // notification.
        startAnimatedPhotoEncodeTask(mActivity, item, false, rootView);
    }

    private void startAnimatedPhotoEncodeTask(final Activity activity, final AlbumItem item, final boolean encodeForShare, final View rootView) {
        // The flag is set before any earlier task is cancelled, so the tracker created for this
        // encode records the new purpose.
        mEncodingForShare = encodeForShare;
        Context applicationContext = activity.getApplicationContext();
        // Only the previous encode is cancelled. Because the override below is tied to that task,
        // cancelling it also closes the previous task's own dialog.
        if (null != mAnimatedPhotoEncodeTask) {
            mAnimatedPhotoEncodeTask.cancelTask();
        }

        // Each encode gets its own dialog, separate from mProgressDialog, so MenuExecutor
        // callbacks cannot close it.
        final ProgressDialogHelper progressDialog = new ProgressDialogHelper(activity);
        mAnimatedPhotoEncodeTask = new AnimatedPhotoEncodeTask(applicationContext,
                new AnimatedPhotoEncodeTask.AnimatedPhotoEncodeListener() {
                    @Override
                    public void onPrepareEncode() {
                        // The bar runs from 0 to 100, and its button cancels this encode and
                        // records the cancel event.
                        progressDialog.showWithHorizontalBar(0, R.string.album_msg_exporting_txt, 100,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The field is read when the button is clicked, so it
                                        // cancels whatever task is current at that moment.
                                        if (mAnimatedPhotoEncodeTask != null) {
                                            mAnimatedPhotoEncodeTask.cancelTask();
                                            trackBurstCreationCanceled();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onEncodeStarted(final EncodeProgress encodeProgress) {
                        // The tracker is built from the total frame count that this first progress
                        // report carries.
                        trackBurstCreationStarted(encodeProgress);
                    }

                    @Override
                    public void onEncodeProgress(final EncodeProgress encodeProgress) {
                        // The processed frame count is kept up to date, so a cancel event can
                        // report how far encoding got.
                        if (mAnimatedPhotoEncodeIddTracker != null) {
                            mAnimatedPhotoEncodeIddTracker.setProcessedNum(encodeProgress.getOutputFrameCount());
                        }

                        // The rate is truncated to an int for the 0 to 100 bar. For example, 42.9
                        // shows as 42.
                        float progress = encodeProgress.getProgressRate();
                        progressDialog.setProgress((int)progress);
                    }

                    @Override
                    public void onEncodeCompleted(final EncodeResult result) {
                        // A null or cancelled result only closes the dialog; nothing is tracked,
                        // shared or shown.
                        if (null == result) {
                            progressDialog.cancel();
                            return;
                        }
                        if (result.isCancelled()) {
                            progressDialog.cancel();
                            return;
                        }
                        // On success the completion event is tracked, then the video is shared or
                        // announced depending on the start path. The dialog is closed last in
                        // either case.
                        if (result.isSuccess()) {
                            trackBurstCreationCompleted();
                            if (encodeForShare) {
                                shareEncodedVideo(result);
                            } else {
                                showEncodeCompletedNotification(result, rootView);
                            }
                        } else {
                            // Any failed result that is not a cancellation ends in an error
                            // dialog.
                            showEncodeErrorDialog(result);
                        }
                        progressDialog.cancel();
                    }

                    // Missing items and full storage get their own messages; every other status
                    // uses the generic creation-failed text.
                    private void showEncodeErrorDialog(EncodeResult result) {
                        int messageId;
                        final EncodeStatus status = result.getStatus();
                        switch (status) {
                            case ERROR_NO_ITEM:
                                messageId = R.string.album_dialog_body_load_photo_failed_txt;
                                break;
                            case ERROR_NO_ENOUGH_SPACE:
                                messageId = R.string.album_dialog_body_memory_full_save_failed_txt;
                                break;
                            default:
                                messageId = R.string.album_dialog_body_create_animation_failed_txt;
                                break;
                        }

                        DialogHelper.showAnimatedPhotoEncodeErrorDialog(mActivity, messageId);
                    }

                    // A null URI skips sharing without any message. The MIME type is always
                    // video/mp4.
                    private void shareEncodedVideo(EncodeResult result) {
                        final Uri videoUri = result.getUri();
                        if (videoUri != null) {
                            Intent shareIntent = IntentHelper.createSendIntent(
                                    videoUri, "video/mp4", IddShareEvent.ShareAsNotOriginal.VIDEO);
                            IntentHelper.startSendChooser(mActivity, shareIntent);
                        }
                    }
                }) {
            // Wrapping cancelTask here means every cancel path, including pause, destroy and a
            // replacing start, also closes this encode's dialog.
            @Override
            public boolean cancelTask() {
                boolean result = super.cancelTask();
                progressDialog.cancel();
                return result;
            }
        };
        mAnimatedPhotoEncodeTask.execute(item);
    }

    /**
     * Shows the notification that the animation has been exported.
     * @param result the encode result
     * @param rootView the view to show the notification in. Do not show the notification if this value is null.
     */
    private void showEncodeCompletedNotification(final EncodeResult result, View rootView) {
        // A null view means no notification, as documented, and the result is then dropped.
        if (rootView == null) {
            return;
        }

        // The Snackbar's Open action plays the exported video, if the result has a URI, as
        // video/mp4.
        Snackbar snackbar = Snackbar.make(rootView,
                mActivity.getString(R.string.album_toast_animation_exported_txt), Snackbar.LENGTH_LONG)
                .setAction(mActivity.getString(R.string.gui_open_txt), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri videoUri = result.getUri();
                        if (videoUri != null) {
                            IntentHelper.startViewVideo(mActivity, videoUri, "video/mp4");
                        }
                    }
                });

        // The background color and navigation bar padding are applied before show, so the bar
        // appears already styled and clear of the navigation bar.
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(),
                R.color.snackbar_background_color));

        BarUtils.setNavigationBarPadding(mActivity.getResources().getConfiguration(), snackbarView, mActivity);

        snackbar.show();
    }

    /**
     * A fresh tracker starts its elapsed-time clock here, so cancel and complete durations are
     * measured from the first progress report.
     */
    private void trackBurstCreationStarted(final EncodeProgress encodeProgress) {
        mAnimatedPhotoEncodeIddTracker = new AnimatedPhotoEncodeIddTracker(mEncodingForShare,
                encodeProgress.getTotalFrameCount());
        mAnimatedPhotoEncodeIddTracker.trackStartEncode();
    }

    /**
     * Does nothing if encoding was cancelled before it reported a start.
     */
    private void trackBurstCreationCanceled() {
        if (mAnimatedPhotoEncodeIddTracker != null) {
            mAnimatedPhotoEncodeIddTracker.trackCancelEncode();
        }
    }

    private void trackBurstCreationCompleted() {
        if (mAnimatedPhotoEncodeIddTracker != null) {
            mAnimatedPhotoEncodeIddTracker.trackCompleteEncode();
        }
    }

    private boolean isAirPlaneMode(Context context) {
        return new NetworkHelper(context).isAirPlaneMode();
    }

    /**
     * The landing view always allows moving; elsewhere a null album disallows it.
     */
    private boolean isSupportMoveTo(Album album) {
        if (isLanding()) {
            return true;
        }
        return album == null ? false : album.hasActionSupport(
                AlbumActions.MOVE);
    }

    /**
     * Only a MainActivity can be in the landing view; any other activity reads as false.
     */
    private boolean isLanding() {
        if (mActivity instanceof MainActivity) {
            return ((MainActivity)mActivity).isInLandingView();
        }
        return false;
    }

    /**
     * Used to track IDD events for Animated Photo encode process.
     */
    private static class AnimatedPhotoEncodeIddTracker {
        /**
         * Records whether the encode was for sharing; every event reports it.
         */
        private final boolean mForShare;
        private final int mTotalNum;
        /**
         * Taken from SystemClock.uptimeMillis, which does not advance during deep sleep, so the
         * reported durations leave out time the device spent asleep.
         */
        private final long mStartTime;
        private int mProcessedNum;

        AnimatedPhotoEncodeIddTracker(boolean forShare, int totalNum) {
            mForShare = forShare;
            mTotalNum = totalNum;
            mStartTime = SystemClock.uptimeMillis();
        }

        void trackStartEncode() {
            IddCreateAnimationStartedEvent.trackEvent(mTotalNum, mForShare);
        }

        void trackCancelEncode() {
            // Reports the elapsed time and the last processed frame count next to the total. The
            // processed count is 0 if no progress has arrived yet.
            long timeElapsed = SystemClock.uptimeMillis() - mStartTime;
            IddCreateAnimationCanceledEvent.trackEvent(timeElapsed, mProcessedNum, mTotalNum, mForShare);
        }

        void trackCompleteEncode() {
            long time = SystemClock.uptimeMillis() - mStartTime;
            IddCreateAnimationCompletedEvent.trackEvent(time, mTotalNum, mForShare);
        }

        /**
         * Overwritten on each progress report; only the latest value is used.
         */
        void setProcessedNum(int processedNum) {
            mProcessedNum = processedNum;
        }
    }

    /**
     * Callback when a user action has completed, canceled, or failed.
     *
     * @param <V> The type to return.
     */
    public interface UserActionListener<V> {
        /**
         * Returns the result when the action has completed.
         *
         * @param action The result.
         */
        void onActionCompleted(V action);

        /**
         * Returns the result when the action has canceled.
         *
         * @param action The result.
         */
        void onActionCanceled(V action);

        /**
         * Returns the result when the action has failed.
         *
         * @param action The result.
         */
        void onActionFailed(V action);
    }
}
