/*
 * Tracks the upload service's status string and reflects it in an optional action-bar menu item,
 * whose icon, visibility and tooltip depend on that status. start() registers a content observer
 * on the upload-status URI and launches a background query for the current status; both feed
 * setState, which ignores repeats and redraws the icon. Tapping the icon opens a status-specific
 * dialog, and some of these count upload-queue rows on a background DialogLoaderTask;
 * mUpdateDialogTask keeps only the latest such task and cancels the one before it. resume() and a
 * settings listener show a conflict dialog when auto upload is prevented, and its buttons can
 * re-enable auto upload off the main thread. start() must run before resume(), pause() or stop(),
 * because mSettings, mContext and mInitializeTask are only assigned there.
 */
package com.sonyericsson.album.amazon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.TooltipCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.amazon.provider.UploadContract;
import com.sonyericsson.album.amazon.service.AmazonDriveSyncService;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.settings.AmazonSettingsUtil;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.amazon.util.AmazonIntentHelper;
import com.sonyericsson.album.amazon.util.AmazonPrimePhotosSettingsAccessor;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.BackupSettings;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * UploadStatus state Monitor.
 */
public class AmazonDriveSyncServiceMonitor {
    /**
     * Source of resources, the content resolver and the dialog host for every dialog shown here.
     */
    private final AppCompatActivity mActivity;
    /**
     * Starts as "none", which hides the icon until a real status arrives; setState compares
     * against it to skip repeats.
     */
    private String mStatus = "none";
    /**
     * Gates QueryUploadStatusTask.onPostExecute, so a status that arrives after stop() is dropped.
     */
    private boolean mStarted;
    /**
     * Selects the drawable variants ending in _bk; set by setLightTheme and applied only on the
     * next icon refresh.
     */
    private boolean mShouldIconColorChangeBlack;
    /**
     * Null until onCreateOptionsMenu finds the item; while it is null, status changes are only
     * stored in mStatus.
     */
    private MenuItem mMenuItem;
    /**
     * Application context assigned in start(); it is null before that, so the service intent,
     * waiting dialog and conflict task all depend on start() having run.
     */
    private Context mContext;
    /**
     * Set on every onPrepareOptionsMenu; statuses that show an icon make the item visible only
     * while this is true.
     */
    private boolean mIsEnabled;
    /**
     * Created in start() and dereferenced by resume(), pause() and the conflict task.
     */
    private AmazonSettings mSettings;
    /**
     * The most recent dialog task; it is cancelled when replaced or on pause().
     */
    private DialogLoaderTask mUpdateDialogTask = null;
    /**
     * Recreated on each start(), because an AsyncTask instance can execute only once; stop()
     * cancels it.
     */
    private QueryUploadStatusTask mInitializeTask;

    /**
     * The main-looper Handler delivers onChange on the main thread, so setState and the menu-item
     * updates it triggers always run there.
     */
    private ContentObserver mObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The new status comes from the notification URI's "status" query parameter rather
            // than from a fresh query; a URI without that parameter resets the state to "none",
            // which hides the icon.
            String status = uri.getQueryParameter("status");
            if (status != null) {
                setState(status);
            } else {
                setState("none");
            }
        }
    };

    /**
     * Registered in resume() and unregistered in pause(), so setting changes made while paused are
     * only picked up by the check in resume().
     */
    private BackupSettings.SettingChangeListener mAmazonSettingsListener
            = new BackupSettings.SettingChangeListener() {
        @Override
        public void onChange(String key) {
            // Reacts only when auto_upload_prevented changes and its new value is true; changing
            // it to false shows nothing.
            if (TextUtils.equals("auto_upload_prevented", key)
                    && mSettings.get("auto_upload_prevented",
                    new BooleanValue(false)).get()) {
                executeDialogLoaderTask(new UploadConflictStatusDialogLoaderTask());
            }
        }
    };

    /**
     * Constructor.
     *
     * @param activity The activity.
     */
    public AmazonDriveSyncServiceMonitor(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * To update UI by state.
     *
     * @param status The state.
     */
    private void setState(@NonNull String status) {
        // Skips redundant redraws. For example, two "upload" notifications in a row leave the
        // running animation alone on the second one.
        if (TextUtils.equals(mStatus, status)) {
            return;
        }
        mStatus = status;
        updateIconAndTooltip();
    }

    /**
     * Update menu item icon and tooltip.
     */
    private void updateIconAndTooltip() {
        // Before the menu exists there is nothing to draw; the stored mStatus is applied once
        // onPrepareOptionsMenu calls this again.
        if (mMenuItem == null) {
            return;
        }
        ImageView actionView =
                (ImageView) MenuItemCompat.getActionView(mMenuItem);
        // The action view is only installed when network permission is granted, so without it the
        // item is left as it is.
        if (actionView == null) {
            return;
        }

        // Stops any upload animation before the drawable is replaced, so the old one does not keep
        // running.
        if (actionView.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) actionView.getDrawable()).stop();
        }

        // Statuses "none", "idle" and any unrecognised string hide the item. Upload, pause/wait
        // and the error family each set their own icon and tooltip, and they show the item only
        // when mIsEnabled is true.
        switch (mStatus) {
            // show no icon
            case "none":
            case "idle":
                actionView.setImageDrawable(null);
                mMenuItem.setVisible(false);
                break;

            // show a uploading icon
            case "upload":
                // The drawable is cast to AnimationDrawable right after it is set, so both upload
                // resources must be animation drawables, or a ClassCastException follows.
                actionView.setImageResource(mShouldIconColorChangeBlack
                        ?
                        R.drawable.animation_amazon_uploading_bk :
                        R.drawable.animation_amazon_uploading);
                ((AnimationDrawable) actionView.getDrawable()).start();
                // When disabled, the icon and tooltip are still updated but the item stays hidden,
                // so re-enabling shows the current state at once.
                mMenuItem.setVisible(mIsEnabled);
                setTooltipText(actionView,
                        R.string.album_tooltip_cloud_icon_uploading_txt);
                break;

            // show a pausing/waiting icon
            case "pause":
            case "wait":
                // Pause and wait share one icon and tooltip here, but onMenuItemClick treats them
                // differently: pause does nothing, while wait checks the network.
                actionView.setImageResource(mShouldIconColorChangeBlack
                        ? R.drawable.ic_ab_bu_waiting_bk : R.drawable.ic_ab_bu_waiting);
                mMenuItem.setVisible(mIsEnabled);
                setTooltipText(actionView,
                        R.string.album_tooltip_cloud_icon_upload_pause_txt);
                break;

            // show a error icon
            case "error":
            // The retry_restrict_* statuses look the same as their base errors; only the click
            // handling converts them back.
            case "service_error":
            case "storage_full":
            case "account_error":
            case "retry_restrict_error":
            case "retry_restrict_storage_full":
            case "retry_restrict_service_error":
            case "retry_restrict_account_error":
            case "retry_restrict_no_permission_error":
                actionView.setImageResource(mShouldIconColorChangeBlack
                        ? R.drawable.ic_ab_bu_error_bk : R.drawable.ic_ab_bu_error);
                mMenuItem.setVisible(mIsEnabled);
                setTooltipText(actionView,
                        R.string.album_tooltip_cloud_icon_upload_error_txt);
                break;

            // show no icon
            default:
                // Any status not listed above hides the item, exactly as "none" does.
                actionView.setImageDrawable(null);
                mMenuItem.setVisible(false);
                break;
        }
    }

    /**
     * set tooltip text resource.
     *
     * @param view  view.
     * @param resId tooltip text resource ID.
     */
    private void setTooltipText(View view, int resId) {
        // The string is resolved through the activity each time, so it follows the activity's
        // current configuration.
        TooltipCompat.setTooltipText(view, mActivity.getString(resId));
    }

    /**
     * Get queue status count.
     *
     * @param status item status.
     * @return count value.
     */
    private int getQueueStatusCount(int status, CancellationSignal signal) {
        // Counts by loading every matching row and taking getCount. The signal lets a cancelled
        // DialogLoaderTask abort the query.
        Cursor cursor = QueryWrapper.query(mActivity.getContentResolver(),
                UploadContract.UploadQueue.getContentUri(mActivity)
                , null
                , "status=?"
                , new String[]{String.valueOf(status)}
                , null, signal);
        // A null cursor counts as 0. The finally block closes the cursor after getCount has
        // produced the return value.
        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Get queue status count exclude the status.
     *
     * @param status item status.
     * @return count value.
     */
    private int getQueueCountExcludeStatusOf(int status, CancellationSignal signal) {
        // Counts the queue rows whose status column differs from the given value, with the same
        // null-to-zero rule as above.
        Cursor cursor = QueryWrapper.query(mActivity.getContentResolver(),
                UploadContract.UploadQueue.getContentUri(mActivity),
                null,
                "status<>?",
                new String[]{String.valueOf(status)},
                null, signal);
        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Get queue total count.
     *
     * @return count value.
     */
    private int getQueueTotalCount(CancellationSignal signal) {
        // No selection is given, so every row in the upload queue is counted.
        Cursor cursor = QueryWrapper.query(mActivity.getContentResolver(),
                UploadContract.UploadQueue.getContentUri(mActivity), signal);
        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Shows an upload error dialog.
     *
     * @param status the current status
     */
    private void showErrorDialog(String status) {
        // By default the dialog has a no-op OK button and no cancel button; only the storage_full
        // case replaces them.
        String title = mActivity.getString(R.string.album_dialog_title_upload_error_txt);
        // Stays empty for any status without a case below, such as "no_permission_error" from
        // convertRetryRestrictError, so that dialog shows only its title.
        String message = "";

        String okButtonText = mActivity.getString(R.string.gui_ok_txt);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No action
            }
        };

        String cancelButtonText = null;
        DialogInterface.OnClickListener cancelListener = null;

        switch (status) {
            case "error":
                message = mActivity.getString(
                        R.string.album_dialog_body_upload_could_not_upload_error_txt);
                break;
            case "service_error":
                message = mActivity.getString(
                        R.string.album_dialog_body_upload_server_temporarily_error_txt);
                break;
            case "storage_full":
                message = String.format(mActivity
                        .getString(R.string.album_dialog_body_upload_space_error_txt),
                        AmazonDriveConstants.getAmazonPrimePhotosString(mActivity));
                // For storage_full, the positive button gets the update label and opens the
                // storage page, and a no-op cancel button is added.
                okButtonText = mActivity.getString(R.string.update_dialog_button_update);
                okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Amazon storage full : open the Amazon storage page.
                        mActivity.startActivity(AmazonIntentHelper
                                .launchAmazonStoragePage(mActivity, false));
                    }
                };
                cancelButtonText = mActivity.getString(R.string.gui_cancel_txt);
                cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No action
                    }
                };
                break;
            case "account_error":
                message = mActivity.getString(
                        R.string.album_dialog_body_download_account_error_txt);
                break;
            default:
                // No error text
                break;
        }
        // Runs for every status before the dialog appears, including statuses that are already
        // retry_restrict_*, and asks the service to switch to retry-restrict.
        changeUploadStatusToRetryRestrict();

        AmazonDialogHelper.showDefaultDialog(mActivity, title, message, okButtonText,
                cancelButtonText, okListener, cancelListener);
    }

    /**
     * Asks the sync service to change the upload status to retry restrict.
     */
    private void changeUploadStatusToRetryRestrict() {
        // Uses mContext, the application context, which is only set once start() has run.
        Intent intent = new Intent(mContext, AmazonDriveSyncService.class);
        intent.setAction("com.velnenor.album.amazon.intent.action.RETRY_RESTRICT");
        mContext.startService(intent);
    }

    /**
     * Convert "retry_restrict" status to "error" status for get correct dialog.
     *
     * @param status Current "retry_restrict" status.
     * @return error status
     */
    private String convertRetryRestrictError(String status) {
        // Maps each retry_restrict_* status to the base name that showErrorDialog switches on. Any
        // other input returns null, and a null fed to showErrorDialog's string switch throws
        // NullPointerException, so callers pass only these five values.
        switch (status) {
            case "retry_restrict_error":
                return "error";
            case "retry_restrict_storage_full":
                return "storage_full";
            case "retry_restrict_service_error":
                return "service_error";
            case "retry_restrict_account_error":
                return "account_error";
            case "retry_restrict_no_permission_error":
                return "no_permission_error";
            default:
                return null;
        }
    }

    /**
     * Shows waiting dialog.
     */
    private void showWaitingDialog() {
        // Reads a new AmazonSettings instance rather than mSettings. In Wi-Fi-only mode, the
        // remaining-items dialog appears only when the device is off Wi-Fi or the network is
        // metered. Otherwise a no-network dialog appears only when disconnected. For example, a
        // device on unmetered Wi-Fi in Wi-Fi-only mode gets no dialog.
        boolean isUploadOverWifiOnly = new AmazonSettings(mContext)
                .get("upload_wifi_only", new BooleanValue(false)).get();
        NetworkHelper networkHeloer = new NetworkHelper(mContext);
        if (isUploadOverWifiOnly) {
            if (!networkHeloer.isWifiConnection() || networkHeloer.isActiveNetworkMetered()) {
                executeDialogLoaderTask(new WaitingDialogLoaderTask());
            }
        } else if (!networkHeloer.isConnected()) {
            AmazonDialogHelper.showPositiveDialog(mActivity,
                    mActivity.getString(R.string.album_dialog_title_no_network_connection_txt),
                    mActivity.getString(R.string.album_dialog_body_could_not_upload_no_network_txt),
                    /* alertDialogFragmentListener */null);
        }
    }

    /**
     * On menu item is clicked.
     */
    private boolean onMenuItemClick() {
        // The returned flag reports whether the tap was handled, but the action-view click
        // listener ignores it.
        switch (mStatus) {
            // The menu item is not displayed
            case "none":
            case "idle":
                return false;

            // Show upload dialog
            case "upload":
                executeDialogLoaderTask(new UploadingDialogLoaderTask());
                return true;

            // Pause don't handle menu click event
            case "pause":
                // Consumes the tap without opening any dialog.
                return true;

            // Show waiting dialog
            case "wait":
                showWaitingDialog();
                return true;

            // Show error dialog
            case "error":
            case "service_error":
            case "storage_full":
            case "account_error":
                showErrorDialog(mStatus);
                return true;

            // Converted to the base error name so these statuses show the same message as the
            // original error.
            case "retry_restrict_error":
            case "retry_restrict_storage_full":
            case "retry_restrict_service_error":
            case "retry_restrict_account_error":
            case "retry_restrict_no_permission_error":
                showErrorDialog(convertRetryRestrictError(mStatus));
                return true;

            default:
                return false;
        }
    }

    /**
     * Handles when onCreateOptionsMenu method is called.
     *
     * @param menu The menu.
     */
    @MainThread
    public void onCreateOptionsMenu(Menu menu) {
        // If the item exists but network permission is denied, mMenuItem is still kept but gets no
        // action view, so updateIconAndTooltip stops at its null action-view check.
        mMenuItem = menu.findItem(R.id.option_amazon_auto_backup_status);
        if (mMenuItem != null && AppPermissionSettings.isNetworkGranted(mActivity)) {
            // A custom action view does not route taps through onOptionsItemSelected, which is why
            // a click listener is attached to it directly below.
            MenuItemCompat.setActionView(mMenuItem,
                    R.layout.button_image_borderless);

            View actionView = MenuItemCompat.getActionView(mMenuItem);
            if (actionView != null) {
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick();
                    }
                });
            }
        }
    }

    /**
     * Handles when onPrepareOptionsMenu method is called.
     *
     * @param menu      The menu.
     * @param isEnabled Whether the status icon may be shown.
     */
    @MainThread
    public void onPrepareOptionsMenu(Menu menu, boolean isEnabled) {
        // Stores the flag and redraws, so each menu preparation applies both the latest status and
        // the latest enabled flag.
        mIsEnabled = isEnabled;
        updateIconAndTooltip();
    }

    /**
     * Handles when onResume method is called.
     */
    public void resume() {
        // Registers first and then checks the current value, because the listener only reports
        // later changes.
        mSettings.register(mAmazonSettingsListener);
        if (mSettings.get("auto_upload_prevented", new BooleanValue(false))
                .get()) {
            executeDialogLoaderTask(new UploadConflictStatusDialogLoaderTask());
        }
    }

    /**
     * Handles when onPause method is called.
     */
    public void pause() {
        // Cancels any pending dialog task and drops the reference, so nothing is left for the next
        // executeDialogLoaderTask to cancel.
        mSettings.unregister();
        if (mUpdateDialogTask != null) {
            mUpdateDialogTask.cancel();
            mUpdateDialogTask = null;
        }
    }

    /**
     * Starts to check the state of the service.
     */
    @MainThread
    public void start() {
        // Set before the query starts, so that the query's result is accepted in onPostExecute.
        mStarted = true;

        // Passing true also observes descendant URIs, whose change notifications carry the status
        // in the query parameter that mObserver reads.
        mActivity.getContentResolver().registerContentObserver(
                UploadContract.UploadStatus.getContentUri(mActivity), true, mObserver);

        // Application context used for settings, services and the conflict task.
        mContext = mActivity.getApplicationContext();
        mSettings = new AmazonSettings(mContext);
        // Runs on the thread pool so that this query does not wait behind other AsyncTasks on the
        // serial executor.
        mInitializeTask = new QueryUploadStatusTask();
        mInitializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops checking the state of the service.
     */
    @MainThread
    public void stop() {
        // Clearing the flag makes any late query result be ignored; cancel() also signals the
        // query that is in progress.
        mStarted = false;
        mInitializeTask.cancel();
        // Clean up content observers.
        mActivity.getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Changes theme to light.
     *
     * @param enabled When light theme then set true.
     */
    public void setLightTheme(boolean enabled) {
        // Takes effect only on the next updateIconAndTooltip, which happens on a status change or
        // on onPrepareOptionsMenu.
        mShouldIconColorChangeBlack = enabled;
    }

    /**
     * Runs {@code dialogLoaderTask}.
     *
     * @param dialogLoaderTask The task.
     */
    private void executeDialogLoaderTask(DialogLoaderTask<?> dialogLoaderTask) {
        // Only the latest request survives; for example, two quick taps during an upload cancel
        // the first counting task before the second one starts.
        if (mUpdateDialogTask != null) {
            mUpdateDialogTask.cancel();
        }

        mUpdateDialogTask = dialogLoaderTask;
        dialogLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Activates Auto Backup after turning off auto save in Amazon Prime Photos.
     *
     * @param context  The context
     * @param settings The settings
     */
    private static void activateAutoBackup(final Context context, final AmazonSettings settings) {
        // Static, so it takes its context and settings explicitly. It runs on the thread pool
        // because awaitForConnection blocks.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AmazonPrimePhotosSettingsAccessor settingsAccessor
                        = new AmazonPrimePhotosSettingsAccessor(context);
                try {
                    settingsAccessor.connect(null);
                    settingsAccessor.awaitForConnection();
                    // Re-enables auto upload and starts the upload service either when the
                    // accessor could not connect or when deactivating auto-save returned true. If
                    // it is connected but deactivation returns false, nothing changes.
                    if (!settingsAccessor.isConnected()
                            || settingsAccessor.deactivateAutoSave()) {
                        AmazonSettingsUtil.setAutoUploadEnabled(settings, true, true);
                        IntentHelper.startAmazonDriveSyncServiceUpload(context);
                    }
                } finally {
                    // Disconnects in finally, so the accessor is released even if connecting or
                    // waiting throws.
                    settingsAccessor.disconnect();
                }
            }
        });
    }

    /**
     * The dialog loader task for the waiting dialog.
     */
    private class WaitingDialogLoaderTask extends DialogLoaderTask<Integer> {

        @Override
        protected Integer onDoInBackground() {
            // Counts the queue rows whose status value is 0, and that count is shown as the number
            // of remaining items.
            return getQueueStatusCount(0, getSignal());
        }

        @Override
        protected AlertDialogFragment onShowDialog(Integer data) {
            String title = mActivity.getString(R.string.album_dialog_title_waiting_wifi_txt);

            // The count chooses the plural form and is also the format argument; a count of 0 uses
            // the plural resource's zero or other form.
            String body = mActivity.getResources().getQuantityString(
                    R.plurals.album_dialog_body_items_remaining_txt, data, data);

            return AmazonDialogHelper.showPositiveDialog(mActivity, title, body,
                    /* alertDialogFragmentListener */null);
        }
    }

    /**
     * The dialog loader task for the upload progress dialog.
     */
    private class UploadingDialogLoaderTask extends DialogLoaderTask<Integer[]> {

        @Override
        protected Integer[] onDoInBackground() {
            // Two separate queries produce the total and the position. The position is one plus
            // the count of rows whose status is not 0, capped at the total. For example, a total
            // of 5 with 2 such rows gives 3 of 5, and with 5 such rows it gives 6, which is capped
            // to 5 of 5.
            int total = getQueueTotalCount(getSignal());
            int uploadingCount =
                    getQueueCountExcludeStatusOf(0, getSignal()) + 1;
            if (uploadingCount > total) {
                uploadingCount = total;
            }
            return new Integer[]{
                    uploadingCount,
                    total};
        }

        @Override
        protected AlertDialogFragment onShowDialog(Integer[] data) {
            // Takes its strings from the amazon package's R class rather than the album R used
            // elsewhere.
            String title = mActivity.getString(
                    com.sonyericsson.album.amazon.R.string.album_dialog_title_uploading_txt);

            String body = String.format(
                    mActivity.getString(
                            com.sonyericsson.album.amazon.R.string.album_dialog_body_uploaded_item_txt),
                    data[0], data[1]);

            return AmazonDialogHelper.showPositiveDialog(mActivity, title, body,
                    /* alertDialogFragmentListener */null);
        }
    }

    /**
     * The task for resolving the conflict with Amazon Prime Photos upload.
     */
    private class UploadConflictStatusDialogLoaderTask extends
            DialogLoaderTask<Boolean> {
        @Override
        protected Boolean onDoInBackground() {
            // Uses mContext, so start() must have run before this task executes.
            AmazonPrimePhotosSettingsAccessor settingsAccessor
                    = new AmazonPrimePhotosSettingsAccessor(mContext);
            try {
                settingsAccessor.connect(null);
                settingsAccessor.awaitForConnection();
                // A failed connection counts as not activated, which leads to the
                // auto-backup-inactive dialog.
                return settingsAccessor.isConnected() && settingsAccessor.isAutoSaveActivated();
            } finally {
                settingsAccessor.disconnect();
            }
        }

        @Override
        protected AlertDialogFragment onShowDialog(Boolean isActivated) {
            // Re-checked on the main thread, because a dialog button may have cleared the flag
            // while the background work ran.
            if (!mSettings.get("auto_upload_prevented",
                    new BooleanValue(false)).get()) {
                return null;
            }
            // When auto-save is not activated, both buttons clear the prevented flag, and the
            // positive button also starts re-enabling auto backup.
            if (!isActivated) {
                return AmazonDialogHelper.showAutoBackupInactive(mActivity,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AmazonSettingsUtil.setAutoUploadPrevented(mSettings, false, true);
                                activateAutoBackup(mContext, mSettings);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AmazonSettingsUtil.setAutoUploadPrevented(mSettings, false, true);
                            }
                        });
            } else if (!mSettings.get("auto_upload_prevented_shown",
                    new BooleanValue(false)).get()) {
                return AmazonDialogHelper.showAutoBackupPrevented(mActivity,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSettings.set("auto_upload_prevented_shown",
                                        new BooleanValue(true), true);
                                activateAutoBackup(mContext, mSettings);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSettings.set("auto_upload_prevented_shown",
                                        new BooleanValue(true), true);
                            }
                        });
            }
            return null;
        }
    }

    /**
     * The task for querying the upload status.
     */
    private class QueryUploadStatusTask extends AsyncTask<Void, Void, String> {
        /**
         * Passed to the status query so that cancel() can interrupt a query already running.
         */
        private final CancellationSignal mSignal;

        /**
         * Creates a new task.
         */
        QueryUploadStatusTask() {
            mSignal = new CancellationSignal();
        }

        /**
         * Cancels the task.
         */
        void cancel() {
            // Cancels the signal to abort the content query and also cancels the AsyncTask itself,
            // which interrupts its thread and skips onPostExecute.
            mSignal.cancel();
            cancel(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Skips the query entirely if the task was cancelled before it began.
            if (isCancelled()) {
                return null;
            } else {
                return getServiceState();
            }
        }

        @Override
        protected void onPostExecute(String status) {
            // A null status, from cancellation or a null column value, is ignored, and so is any
            // result that arrives after stop().
            if (mStarted && status != null) {
                setState(status);
            }
        }

        /**
         * Get service state.
         *
         * @return status.
         */
        private String getServiceState() {
            // A cancelled signal throws OperationCanceledException out of the query; returning
            // null makes onPostExecute ignore it.
            try {
                Cursor cursor = QueryWrapper.query(
                        mActivity.getContentResolver(),
                        UploadContract.UploadStatus.getContentUri(mActivity),
                        mSignal);
                try {
                    // Only the first row's status is used. A null or empty cursor falls through to
                    // the "none" return below.
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getString(
                                cursor.getColumnIndex("status"));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (OperationCanceledException e) {
                return null;
            }
            // no status found, will default to 'none'
            return "none";
        }
    }
}
