/*
 * Schedules background upload checks with Firebase JobDispatcher and, when a check finds media to
 * upload, starts the upload service in the foreground. Two jobs alternate. A content-URI job fires
 * on changes under the external image and video stores and, after a passing check, schedules a
 * periodic job due in 300 s. When the periodic job passes its check, it re-arms the content job,
 * and scheduleJob cancels the periodic one. Each check runs on a fresh thread and reports the job
 * finished without asking for a retry.
 */
package com.sonyericsson.album.amazon.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.ObservedUri;
import com.firebase.jobdispatcher.Trigger;
import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.util.LocalMediaUtil;
import com.sonyericsson.album.amazon.util.SomcMediaStoreUtils;
import com.sonyericsson.album.common.util.ContextUtils;
import com.sonyericsson.album.media.AlbumMediaStore;
import com.sonyericsson.album.settings.BooleanValue;

import java.util.ArrayList;
import java.util.List;

public class AmazonDriveSyncScheduler extends JobService {

    /**
     * The content-triggered job's tag; run() compares tags to decide which job to schedule next.
     */
    private static final String JOB_TAG =
            AmazonDriveSyncScheduler.class.getName();

    private static final String PERIODICAL_JOB_TAG = "periodical";

    /**
     * 5 * 60 = 300 s is used as both the start and the end of the execution window, so the
     * periodic job is due about 300 s after it is scheduled.
     */
    private static final int UPLOAD_INTERVAL_TIME_SEC = 5 * 60;

    /**
     * Cancels every job scheduled through the dispatcher, which covers both tags used here.
     */
    public static void cancelAllJobs(Context context) {
        Logger.d("cancelAllJobs called");
        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.cancelAll();
    }

    private static void cancelPeriodicalJob(Context context) {
        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.cancel(PERIODICAL_JOB_TAG);
    }

    /**
     * Returns true as soon as either query yields a row. The first query looks for media files
     * with media_status local_only; the second uses the selection from createNewMediaSelection on
     * the URI from getContentUri. Appending LIMIT 1 to the sort order reads at most one row. A
     * null URI or a SecurityException gives false.
     */
    private static boolean isNewMediaExist(Context context) {
        try {
            Uri uri = SomcMediaStoreUtils.getContentUri(context);
            if (uri == null) {
                return false;
            }
            ContentResolver resolver = context.getContentResolver();

            // Any media that is still only stored locally
            try (Cursor cursor = resolver.query(
                    AlbumMediaStore.MediaFiles.getContentUri(context),
                    new String[]{ "local_id" }, "media_status=?",
                    new String[]{"local_only"},
                    "local_id LIMIT 1")) {
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            }

            // Any media matching the new media selection
            Pair<String, String[]> selection = LocalMediaUtil.createNewMediaSelection(context);
            try (Cursor cursor = resolver.query(uri,
                    new String[]{"_id"},
                    selection.first, selection.second,
                    "_id LIMIT 1")) {
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            Logger.d("No required permission granted.", e);
        }
        return false;
    }

    /**
     * Checks run in this order. Being logged out cancels all jobs and returns false. On Android O
     * and later, missing notification channels return false. Otherwise the UPLOAD_DELTA service is
     * started, marked as launched from background, if new media exists. The result is true whether
     * or not any media was found.
     */
    private boolean isUploadNeeded() {
        Logger.d("called isUploadNeeded()");
        Context context = getApplicationContext();
        AmazonSettings settings = new AmazonSettings(context);
        boolean isLoggedIn = settings.get("is_logged_in", new BooleanValue(false)).get();
        if (!isLoggedIn) {
            Logger.d("Upload is not needed. Amazon account is not logged in.");
            cancelAllJobs(context);
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !NotificationUtil.existNotificationChannels(context)) {
            Logger.d("Upload is not needed. NotificationChannels are not exist.");
            return false;
        }

        if (isNewMediaExist(getApplicationContext())) {
            Logger.d("added new Content");
            Intent uploadIntent = new Intent(getApplicationContext(),
                    AmazonDriveSyncService.class);
            uploadIntent.setAction("com.velnenor.album.amazon.intent.action.UPLOAD_DELTA");
            uploadIntent.putExtra("com.velnenor.album.amazon.intent.extra.LAUNCHED_FROM_BACKGROUND", true);
            ContextUtils.startForegroundService(this, uploadIntent);
        }
        Logger.d("Upload is needed.");
        return true;
    }

    /**
     * mustSchedule throws if scheduling fails. Cancelling the periodic job afterwards leaves the
     * content trigger as the only pending check.
     */
    public static void scheduleJob(Context context) {
        Logger.d("scheduleJob called");
        List<ObservedUri> uris = new ArrayList<>();
        // 1: notify for descendants
        uris.add(new ObservedUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                1));
        uris.add(new ObservedUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                1));
        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job job = dispatcher.newJobBuilder()
                .setService(AmazonDriveSyncScheduler.class)
                .setTrigger(Trigger.contentUriTrigger(uris))
                .setTag(JOB_TAG)
                .setLifetime(2)
                .build();
        dispatcher.mustSchedule(job);
        cancelPeriodicalJob(context);
    }

    /**
     * setReplaceCurrent(true) replaces a pending job with the same tag, so repeated content
     * triggers keep a single periodic job.
     */
    private void scheduleUploadPeriodicalJob() {
        Logger.d("scheduleUploadPeriodicalJob called");
        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));
        Job job = dispatcher.newJobBuilder()
                .setService(AmazonDriveSyncScheduler.class)
                .setTrigger(Trigger.executionWindow(UPLOAD_INTERVAL_TIME_SEC,
                        UPLOAD_INTERVAL_TIME_SEC))
                .setTag(PERIODICAL_JOB_TAG)
                .setReplaceCurrent(true)
                .setLifetime(2)
                .build();
        dispatcher.mustSchedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.d("onStartJob called tag = " + params.getTag());
        new Thread(new UploadTask(params)).start();
        return true;
    }

    private class UploadTask implements Runnable {

        private final JobParameters mJobParameters;

        UploadTask(JobParameters parameters) {
            mJobParameters = parameters;
        }

        @Override
        public void run() {
            if (isUploadNeeded()) {
                // A content job schedules the periodic job, and a periodic job re-arms the content
                // job; any other tag schedules nothing.
                if (mJobParameters.getTag().equals(JOB_TAG)) {
                    scheduleUploadPeriodicalJob();
                } else if (mJobParameters.getTag().equals(PERIODICAL_JOB_TAG)) {
                    scheduleJob(getApplicationContext());
                }
                // false asks for no retry, since the next check comes from the job just scheduled.
                jobFinished(mJobParameters, false);
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.d("onStopJob called tag = " + params.getTag());
        jobFinished(params, false);
        return false;
    }

}
