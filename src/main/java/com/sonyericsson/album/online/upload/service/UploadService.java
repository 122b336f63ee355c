/*
 * Runs image uploads in the background, one at a time. Each "upload_image" start command becomes
 * an UploadData that is added to runningUploads and shown as an indeterminate progress
 * notification keyed by the data's instance id. The matching UploadTask is then queued on a single
 * HandlerThread, so uploads run in arrival order. When a task reports back, onShareFinished moves
 * to the main thread and swaps the progress notification for a success one or a tappable retry
 * one. After a success it also triggers a plugin sync, and the service stops itself once no
 * uploads remain.
 */
package com.sonyericsson.album.online.upload.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.OnlineUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Service for uploading pictures in background.
 */
public class UploadService extends Service implements UploadTask.ShareUploadTaskCallback {
    /**
     * stopSelf(int) stops the service only if this id is still the most recent start, so a start
     * that arrives later keeps it alive.
     */
    private int mLastStartId;
    private Handler mBgHandler;
    private NotificationManager mNotifManager;
    /**
     * Created during service construction on the main thread; task callbacks post through it so
     * runningUploads and the notifications are only touched there.
     */
    private final Handler mMainHandler = new Handler();
    /**
     * Holds one entry per queued or running upload; an empty list is the condition for stopping.
     */
    private final List<UploadData> runningUploads = new ArrayList<UploadData>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread bgthread = new HandlerThread("UploadServiceBgThread");
        bgthread.start();
        // One looper thread runs the posted tasks one after another, never in parallel.
        mBgHandler = new Handler(bgthread.getLooper());
        mNotifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops tasks that have not started yet.
        mBgHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        if (intent != null) {
            UploadTask task = null;
            UploadData data = null;
            // Only this action creates an upload; any other action is logged as unknown.
            if ("upload_image".equals(intent.getAction())) {
                data = UploadData.fromIntent(intent);
                if (data != null) {
                    task = new UploadTask(getApplicationContext(), data, this);
                }
            }

            if (data != null) {
                runningUploads.add(data);
                showNotification(data);
                // The task runs later on the background thread and reports through
                // onShareFinished.
                mBgHandler.post(task);
            } else {
                Log.e("Album", "Service was started with unknown action:" + intent.getAction());
            }
        }
        // Keeps Service's default start mode; the null check above covers a restart that delivers
        // no intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a notification for an ongoing upload.
     *
     * @param data the corresponding upload data
     */
    private void showNotification(UploadData data) {
        String title = data.getNotificationTitle(getResources());
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentTitle(title).setSmallIcon(android.R.drawable.stat_sys_upload);

        // Progress (0, 0, true) draws an indeterminate bar because the upload reports no progress.
        Notification notification = builder.setProgress(0, 0, true).getNotification();

        // Using the instance id as the notification id lets the later success or failure notice
        // replace this one.
        mNotifManager.notify(data.mInstanceId, notification);
    }

    /**
     * Update the notification with a failure message. Tapping it opens the upload activity to retry.
     *
     * @param data the upload data
     */
    private void showFailureNotification(final UploadData data) {
        Intent intent = data.getRetryIntent(this);
        // The instance id as request code keeps each upload's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite another upload's retry extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, data.mInstanceId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = getResources().getString(R.string.upload_failed_notification_title);
        String contentText = getResources().getString(R.string.upload_failed_notification_message);

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentTitle(title).setContentText(contentText).setSmallIcon(android.R.drawable.stat_notify_error).setAutoCancel(true);
        Notification notification = builder.setContentIntent(pendingIntent).getNotification();
        mNotifManager.notify(data.mInstanceId, notification);
    }

    /**
     * Update the notification with a success message.
     *
     * @param data the upload data
     * @param deepLink the deep link returned for the upload (not used)
     */
    private void showSuccessNotification(final UploadData data, Uri deepLink) {
        String title = getResources().getString(R.string.upload_succeeded_notification_title);

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentTitle(title).setSmallIcon(android.R.drawable.stat_sys_upload_done).setAutoCancel(true);
        Notification notification = builder.getNotification();
        mNotifManager.notify(data.mInstanceId, notification);
    }

    @Override
    public void onShareFinished(final UploadData data, final Uri deepLink) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread via mMainHandler, even though the task calls back from
                // the background thread.
                mNotifManager.cancel(data.mInstanceId);
                // A null deep link is the task's failure signal.
                if (deepLink == null) {
                    showFailureNotification(data);
                } else {
                    showSuccessNotification(data, deepLink);
                    // After a success, the uploading plugin's albums are synchronized.
                    OnlineUtils.syncSocialPlugin("com.velnenor.socialengine.plugins.playmemories",
                            UploadService.this, 0, false);
                }
                // Removal relies on the same UploadData instance the task was given.
                runningUploads.remove(data);

                if (runningUploads.isEmpty()) {
                    // The list is empty only when every queued upload has reported back.
                    stopSelf(mLastStartId);
                }
            }
        });
    }

}
