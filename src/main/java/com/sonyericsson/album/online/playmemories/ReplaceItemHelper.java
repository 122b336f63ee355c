/*
 * Starts a background replacement of one album item on PlayMemories and reports its progress
 * through notifications, toasts and a quota dialog. replaceItem checks connectivity, records the
 * item's file hash in the shared sJobs list, then runs ReplaceItemPreparations on the shared
 * multi-threaded executor. That runnable reads the account's remaining quota, syncing the account
 * user once if the quota reads as zero, and calls back into the listener. The listener either
 * shows the quota dialog or runs ReplaceItemOperation synchronously on the same worker thread. All
 * notification updates for one job go through a private single-thread executor, and both finishing
 * callbacks remove the hash from sJobs and shut that executor down.
 */
package com.sonyericsson.album.online.playmemories;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.notification.NotificationData;
import com.sonyericsson.album.online.notification.ShareImageData;
import com.sonyericsson.album.online.notification.ShareNotification;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.PlayMemoriesComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.SyncAgent;
import com.sonyericsson.album.online.playmemories.provider.syncer.SyncAgentHelper;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseProgressListener;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.ReplaceItemOperation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplaceItemHelper {

    /**
     * File hashes of replace jobs in progress, shared across threads; every access locks on the
     * list itself. Each replaceItem call with connectivity adds one entry, so the same hash can
     * appear more than once and stays reported until each of its jobs has removed its own entry.
     */
    private static final List<String> sJobs = new ArrayList<String>();

    private ReplaceItemHelper() {
    }

    /**
     * Returns true while at least one started job for this file hash has not yet reached
     * onPreparationsFinished or onPreparationsFailed.
     */
    public static boolean uploadOriginalOngoing(AlbumItem item) {
        synchronized (sJobs){
            return sJobs.contains(item.getFileHash());
        }
    }

    /**
     * Returns at once; the quota check and the replace operation run on MultiThreadedExecutor.
     * With no network only a toast is shown and nothing is registered in sJobs.
     */
    public static void replaceItem(final Activity activity, final AlbumItem item) {

        final Context appContext = activity.getApplicationContext();

        if (!Utils.hasNetworkConnectivity(appContext)) {
            toast(activity, R.string.album_online_update_no_network_toast_txt);
        } else {

            // The hash is registered before the preparations are queued, so uploadOriginalOngoing
            // reports the job from the moment this method returns.
            final String jobId = item.getFileHash();

            synchronized (sJobs){
                sJobs.add(jobId);
            }

            final Uri contentUri = item.getContentUri();
            // One notification data object, with a fresh instance id, is reused and mutated by
            // every notification task of this job; all those tasks run on notificationExecutor, so
            // the mutations never overlap.
            final NotificationData data = new ShareImageData(appContext,
					ShareNotification.getNewInstanceId(), contentUri.toString(), null,
					null, null, null, null, null, null, null);

            final ShareNotification shareNotification = new ShareNotification(appContext);

            // A per-job single thread keeps the started, progress and result notifications in the
            // order they were submitted.
            final ExecutorService notificationExecutor = Executors.newSingleThreadExecutor();

            ReplaceItemPreparationsListener listener = new ReplaceItemPreparationsListener() {
                @Override
                public void onPreparationsStarted() {
                    showUploadStartedNotification(notificationExecutor, contentUri, data, shareNotification);
                }

                // isDestroyed is only evaluated on API 17 and later, as the version check
                // guarantees; older devices rely on isFinishing alone.
                @SuppressLint("NewApi")
                @Override
                public void onPreparationsFinished(long quota) {
                    final long uploadSize = item.getFileSize();

                    // Both values are in bytes and the dialog receives megabytes, e.g. a
                    // 5,242,880-byte file gives 5.0. A quota equal to the file size is still
                    // accepted.
                    if (quota < uploadSize) {
                        //No enough storage space.
                        /**
                         * Only show the dialog while the activity is neither finishing nor destroyed
                         */

                        if ((!activity.isFinishing()) && !((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed())) {
                            DialogHelper.showQuotaAlertDialog(activity, uploadSize / (1024d * 1024d),
                                    quota / (1024d * 1024d), false);
                        }
                        showFailureNotification(notificationExecutor, data, shareNotification);
                    } else {
                        ReplaceItemOperation replaceItemOperation = new ReplaceItemOperation(appContext, item);

                        replaceItemOperation.setProgressListener(new ResponseProgressListener() {
                            @Override
                            public void setProgress(long progress, long maxProgress) {
                                showProgressNotification(notificationExecutor, data, shareNotification, progress, maxProgress);
                            }
                        });

                        // compose runs synchronously on the preparations worker thread, so the
                        // progress notifications are queued before the result notification.
                        Result r = replaceItemOperation.compose();
                        if (r.isOk()) {
                            showSucessNotification(notificationExecutor, contentUri, data, shareNotification);
                        } else {
                            showFailureNotification(notificationExecutor, data, shareNotification);
                        }
                    }

                    // Removes a single entry; a duplicate hash from another running job stays
                    // until that job ends.
                    synchronized (sJobs){
                        sJobs.remove(jobId);
                    }

                    // shutdown lets the notification tasks already queued run to completion but
                    // accepts no new ones, so it must come after the last notification is
                    // submitted.
                    notificationExecutor.shutdown();
                }

                @Override
                public void onPreparationsFailed() {
                    showFailureNotification(notificationExecutor, data, shareNotification);
                    // The toast is posted to the UI thread, because this callback runs on the
                    // preparations worker thread.
                    toast(activity, R.string.album_online_no_connection_playmemories_toast_txt);

                    synchronized (sJobs){
                        sJobs.remove(jobId);
                    }

                    notificationExecutor.shutdown();
                }
            };

            MultiThreadedExecutor.INSTANCE.execute(new ReplaceItemPreparations(appContext, listener));
        }

    }

    /**
     * Sets the image, title and an empty progress text on the shared data before showing the
     * started notification.
     */
    private static void showUploadStartedNotification(ExecutorService notificationExecutor, final Uri contentUri, final NotificationData data, final ShareNotification shareNotification) {
        notificationExecutor.execute(new Runnable(){
            @Override
            public void run() {
                data.setNotificationImage(contentUri.toString());
                data.setNotificationTitle(data.getContext().getResources().getString(
                        R.string.upload_progress_notification_title_item));
                data.setProgress("");
                shareNotification.showUploadStartedNotification(data, 1);
            }
        });
    }

    /**
     * The long progress values are cast to int before being passed to the notification.
     */
    private static void showProgressNotification(ExecutorService notificationExecutor, final NotificationData data, final ShareNotification shareNotification, final long progress, final long maxProgress) {
        notificationExecutor.execute(new Runnable(){
            @Override
            public void run() {
                shareNotification.showProgressNotification(data, (int)progress, (int)maxProgress);
            }
        });
    }

    private static void showFailureNotification(ExecutorService notificationExecutor, final NotificationData data, final ShareNotification shareNotification) {
        notificationExecutor.execute(new Runnable(){
            @Override
            public void run() {
                data.setNotificationTitle(data.getContext().getResources().getString(
                        R.string.upload_failed_notification_title));
                shareNotification.showFailureNotification(data, null);
            }
        });
    }

    /**
     * The success notification carries a view intent for the item's local content uri.
     */
    private static void showSucessNotification(ExecutorService notificationExecutor, final Uri contentUri, final NotificationData data, final ShareNotification shareNotification) {
        notificationExecutor.execute(new Runnable(){
            @Override
            public void run() {
                data.setNotificationTitle(data.getContext().getResources().getString(
                        R.string.upload_succeeded_notification_title));
                shareNotification.showSuccessNotification(data, IntentHelper.createViewIntent(contentUri));
            }
        });
    }


    /**
     * Can be called from any thread: the toast is created and shown on the activity's UI thread.
     */
    private static void toast(final Activity activity, final int resource) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getResources().getString(resource), Toast.LENGTH_LONG)
                .show();
            }
        });
    }

    /**
     * Reads the remaining quota off the UI thread and calls onPreparationsStarted first, then
     * exactly one of onPreparationsFinished or onPreparationsFailed.
     */
    static class ReplaceItemPreparations implements Runnable {

        private final Context mContext;
        private final ReplaceItemPreparationsListener mListener;

        public ReplaceItemPreparations(Context context, ReplaceItemPreparationsListener listener) {
            super();
            mContext = context;
            mListener = listener;
        }

        @Override
        public void run() {
            mListener.onPreparationsStarted();

            ContentResolver contentResolver = mContext.getContentResolver();
            long trueQuota = PlayMemoriesUtils.getRemainingQuota(QueryFacade.getAccountUser(contentResolver));

            // A zero quota is treated as unread: the account user is synced once and the quota
            // read again. After a successful sync the new value is passed on even if it is still
            // zero, which then fails the quota check for any file larger than zero bytes.
            if (trueQuota == 0) { // couldn't read, sync and try again
                SyncAgent agent = SyncAgentHelper.newMyAccountUserAgent();
                PlayMemoriesComposer composer = new PlayMemoriesComposer(mContext, agent, false);
                Result result = composer.compose();

                if (result.isOk()) {
                    trueQuota = PlayMemoriesUtils.getRemainingQuota(QueryFacade.getAccountUser(contentResolver));
                    mListener.onPreparationsFinished(trueQuota);
                } else {
                    mListener.onPreparationsFailed();
                }
            } else {
                mListener.onPreparationsFinished(trueQuota);
            }
        }
    }

    /**
     * Callbacks made by ReplaceItemPreparations, all on its worker thread.
     */
    private static interface ReplaceItemPreparationsListener {

        public void onPreparationsStarted();
        public void onPreparationsFinished(long quota);
        public void onPreparationsFailed();

    }

}
