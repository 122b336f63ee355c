/*
 * Shows and maintains the ongoing video-player notification, built from custom RemoteViews
 * layouts. showNotification filters repeated requests, makes sure channels exist, and posts the
 * build to the main looper. There, doSendNotification creates the collapsed and expanded views,
 * wires their buttons to VideoPlayerService actions, posts the notification and starts a thumbnail
 * load. The last posted Notification and the shown URI, title, duration and progress are shared
 * state: the thumbnail callback and the progress runnable both patch the stored notification and
 * repost it under the same ID. hideNotification cancels it, drops pending posts and resets that
 * state so the next show starts fresh.
 */
package com.sonyericsson.album.video.player.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.ImageResource;
import com.sonyericsson.album.video.common.Logger;

import java.util.Locale;

class NotificationController {
    /**
     * Each PendingIntent gets its own request code. The collapsed and expanded pause intents are
     * otherwise equal, so with FLAG_CANCEL_CURRENT a shared code would cancel the first when the
     * second is created.
     */
    private static final int MOVE_TO_PLAYER_ID = 1;
    private static final int PAUSE_ID = 2;
    private static final int NEXT_ID = 3;
    private static final int PAUSE_EXPAND_ID = 4;
    private static final int NEXT_EXPAND_ID = 5;
    private static final int PREV_ID = 6;

    static final int NOTIFICATION_ID_PLAYER =
            NotificationUtil.NotificationType.VIDEO_PLAYER_SERVICE.getId();

    /**
     * Handler on the main looper. Every notification build and progress repost runs through it.
     */
    private final Handler mHandler;
    private final Context mContext;
    /**
     * One builder is reused for every notification. Values set in doSendNotification therefore
     * stay on it for later builds, including createNotification.
     */
    private final NotificationCompat.Builder mNotificationBuilder;
    private final NotificationManager mNotificationManager;
    /**
     * Last notification posted by doSendNotification. It is null before the first build and after
     * hideNotification, and while null the thumbnail and progress updates change nothing.
     */
    private Notification mNotification;
    /**
     * URI and raw title of the last accepted request. They are set when the build is posted, not
     * when it runs, so a repeat call that arrives before the build runs is still filtered.
     */
    private Uri mShowingUri;
    private String mTitle;
    /**
     * Duration and progress for the expanded progress bar. The progress runnable reads both at the
     * moment it runs.
     */
    private int mDuration;
    private int mProgress;

    NotificationController(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null!");
        }
        mContext = context;
        mNotificationManager = (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            throw new IllegalStateException("Cannot get NotificationManager");
        }

        mHandler = new Handler(mContext.getMainLooper());
        mNotificationBuilder = NotificationUtil.getVideoPlayerNotification(context);
    }

    /**
     * A null params is logged and ignored. A request for the URI already shown returns early
     * unless forceUpdate is set; e.g. showing video A twice without forceUpdate builds only once.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    void showNotification(final NotificationParams params,
            final VideoFrameThumbnailLoader thumbnailLoader) {
        if (params == null) {
            Logger.e("argument is not allowed to be null!");
            return;
        }
        if (mShowingUri != null && mShowingUri.equals(params.getUri())
                && !params.isForceUpdate()) {
            return;
        }
        // This check also covers a null URI: the same title and URI are skipped unless
        // forceUpdate is set.
        if (mTitle != null && mTitle.equals(params.getTitle()) && !params.isForceUpdate()
                && (mShowingUri == null ? params.getUri() == null
                        : mShowingUri.equals(params.getUri()))) {
            return;
        }

        if (!NotificationUtil.existNotificationChannels(mContext)) {
            NotificationUtil.createNotificationChannel(mContext, false,
                    DependencyManager.isAvailable(
                            mContext,
                            CommonDependency.CINEMA_PRO));
        }

        // The build runs later on the main looper. An empty title is replaced by the upper-cased
        // streaming label for online or live content, while local content keeps no title.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String title = getTitle(params);
                if (TextUtils.isEmpty(title)) {
                    switch (params.getContentType()) {
                        case NotificationParams.CONTENT_TYPE_ONLINE:
                            title = mContext.getResources().getText(R.string.streaming).toString()
                                    .toUpperCase(Locale.getDefault());
                            break;
                        case NotificationParams.CONTENT_TYPE_LIVE:
                            title = mContext.getResources().getText(R.string.streaming_live)
                                    .toString().toUpperCase(Locale.getDefault());
                            break;
                        default:
                            break;
                    }
                }
                doSendNotification(title, params.getUri(), params.getIntent(),
                        params.getContentType(), params.getDuration(),
                        thumbnailLoader, params.isEnableNextPrev());
            }
        });
        mShowingUri = params.getUri();
        // Stores the raw title (null when empty), not the streaming label that is shown. The title
        // check above therefore compares against what callers passed.
        mTitle = getTitle(params);
        mDuration = params.getDuration();
    }

    /**
     * Removing the pending runnable first keeps at most one progress repost queued. For example,
     * calls with 1000 and then 2000 before the handler runs produce a single repost showing 2000.
     */
    void updateNotificationProgress(int progress) {
        mHandler.removeCallbacks(mUpdateNotificationRunnable);
        mProgress = progress;
        mHandler.post(mUpdateNotificationRunnable);
    }

    void hideNotification() {
        // Clearing the handler drops any queued build or progress repost, which would otherwise
        // post the notification again after it is cancelled.
        mHandler.removeCallbacksAndMessages(null);
        mNotificationManager.cancel(NOTIFICATION_ID_PLAYER);
        mNotification = null;
        mShowingUri = null;
        mTitle = null;
        mDuration = 0;
        mProgress = 0;
    }

    /**
     * Builds from the shared builder with the small icon, keeping whatever content and flags the
     * last doSendNotification set on it.
     */
    Notification createNotification() {
        return mNotificationBuilder
                .setSmallIcon(R.drawable.mv_notification_movies_icn)
                .build();
    }

    private void doSendNotification(String title, Uri uri, Intent intent, int contentType,
            int duration, VideoFrameThumbnailLoader thumbnailLoader, boolean isEnableNextPrev) {
        Intent intentActivity = intent;
        if (intentActivity == null) {
            // Fall back to an empty intent when none was given.
            intentActivity = new Intent();
        }
        // Extras and flags are set on the caller's intent itself, the one held by params. NEW_TASK
        // is required to start an activity from a non-activity context, and CLEAR_TOP clears
        // activities above an existing instance of the target.
        intentActivity.putExtra("attach_player", true);
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(mContext,
                        MOVE_TO_PLAYER_ID, intentActivity, PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews views = createNotificationLayout(isEnableNextPrev);
        views.setTextViewText(R.id.notification_title, title);
        Notification notification = mNotificationBuilder
                .setContent(views)
                .setSmallIcon(R.drawable.mv_notification_movies_icn)
                .setAutoCancel(false)
                .setOngoing(true)
                .setTicker(title)
                .setContentIntent(pendingIntent)
                .build();
        // The expanded view is attached after the build and starts at zero progress. Later
        // progress comes from mUpdateNotificationRunnable.
        notification.bigContentView =
                createExpandNotificationLayoutView(title, duration, isEnableNextPrev);

        // The thumbnail load starts before mNotification is assigned. Its callback reads
        // mNotification when it fires and updates nothing while that is null.
        ImageResource imageResource = intentActivity
                .getParcelableExtra("key_thumbnail_image_resource");
        loadThumbnail(mContext, uri, contentType, imageResource, thumbnailLoader);
        mNotificationManager.notify(NOTIFICATION_ID_PLAYER, notification);

        mNotification = notification;
    }

    /**
     * Collapsed layout with the pause button always wired. The next button is wired only when
     * sequencing is enabled and is removed otherwise.
     */
    private RemoteViews createNotificationLayout(boolean isEnableNextPrev) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_controller);

        Intent pauseIntent = new Intent("com.sonyericsson.album.video.player.service.ACTION_PAUSE",
                null, mContext, VideoPlayerService.class);
        PendingIntent pausePendingIntent =
                PendingIntent.getService(mContext, PAUSE_ID, pauseIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.notification_video_pause_button, pausePendingIntent);

        if (isEnableNextPrev) {
            Intent nextIntent = new Intent(
                    "com.sonyericsson.album.video.player.service.ACTION_NEXT_TRACK", null, mContext,
                    VideoPlayerService.class);
            PendingIntent nextPendingIntent =
                    PendingIntent.getService(mContext, NEXT_ID, nextIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.notification_video_next_button, nextPendingIntent);
        } else {
            views.setViewVisibility(R.id.notification_video_next_button, View.GONE);
        }

        // Notification background for Lollipop or later
        if (DeviceProperty.isLollipopOrLater()) {
            views.setInt(R.id.notification_view,
                    "setBackgroundResource", R.color.notification_background);
        }
        return views;
    }

    /**
     * Expanded layout with title, progress bar and pause button. Previous and next are wired only
     * when sequencing is enabled and are removed otherwise.
     */
    private RemoteViews createExpandNotificationLayoutView(String title, int duration,
            boolean isEnableNextPrev) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_expand_controller);
        views.setTextViewText(R.id.notification_title, title);
        setupProgressBar(views, duration, 0);

        Intent pauseIntent = new Intent("com.sonyericsson.album.video.player.service.ACTION_PAUSE",
                null, mContext, VideoPlayerService.class);
        PendingIntent pausePendingIntent =
                PendingIntent.getService(mContext, PAUSE_EXPAND_ID, pauseIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.notification_video_pause_button, pausePendingIntent);

        if (isEnableNextPrev) {
            Intent nextIntent = new Intent(
                    "com.sonyericsson.album.video.player.service.ACTION_NEXT_TRACK", null, mContext,
                    VideoPlayerService.class);
            PendingIntent nextPendingIntent =
                    PendingIntent.getService(mContext, NEXT_EXPAND_ID, nextIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            Intent prevIntent = new Intent(
                    "com.sonyericsson.album.video.player.service.ACTION_PREV_TRACK", null, mContext,
                    VideoPlayerService.class);
            PendingIntent prevPendingIntent =
                    PendingIntent.getService(mContext, PREV_ID, prevIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            views.setOnClickPendingIntent(R.id.notification_video_prev_button, prevPendingIntent);
            views.setOnClickPendingIntent(R.id.notification_video_next_button, nextPendingIntent);
        } else {
            views.setViewVisibility(R.id.notification_video_prev_button, View.GONE);
            views.setViewVisibility(R.id.notification_video_next_button, View.GONE);
        }

        // Notification background for Lollipop or later
        if (DeviceProperty.isLollipopOrLater()) {
            views.setInt(R.id.notification_view,
                    "setBackgroundResource", R.color.notification_background);
        }
        return views;
    }

    /**
     * Shows the bar only for a positive duration. For example, duration 60000 with progress 30000
     * fills half the bar, while duration 0 hides it.
     */
    private void setupProgressBar(RemoteViews views, int duration, int progress) {
        if (duration > 0) {
            views.setViewVisibility(R.id.notification_progress, View.VISIBLE);
            views.setProgressBar(R.id.notification_progress, duration, progress, false);
        } else {
            views.setViewVisibility(R.id.notification_progress, View.GONE);
        }
    }

    /**
     * Maps a null params or an empty title to null, so callers can test the result with
     * TextUtils.isEmpty.
     */
    private String getTitle(NotificationParams params) {
        return params != null && !TextUtils.isEmpty(params.getTitle())
                ? params.getTitle()
                : null;
    }

    private void loadThumbnail(final Context context, Uri uri, int contentType,
            ImageResource imageResource, VideoFrameThumbnailLoader thumbnailLoader) {
        // Live content gets no thumbnail. Local, online and any other content type all load one.
        switch(contentType) {
            case NotificationParams.CONTENT_TYPE_LIVE:
                //do nothing
                break;
            case NotificationParams.CONTENT_TYPE_LOCAL:
            case NotificationParams.CONTENT_TYPE_ONLINE:
            default:
                loadVideoThumbnail(context, uri, imageResource, thumbnailLoader);
                break;
        }
    }

    private void loadVideoThumbnail(final Context context, final Uri uri, ImageResource imageResource,
            VideoFrameThumbnailLoader thumbnailLoader) {
        LoadThumbnailTask thumbnailTask = new LoadThumbnailTask(context,
                new BitmapManager.Callback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // A null result falls back to the default thumbnail. The bitmap is applied
                        // only if its URI still matches mShowingUri (a null URI matches only a
                        // null one), so a load for a previous video does not overwrite the current
                        // one.
                        Bitmap loadedBitmap = bitmap;
                        if (loadedBitmap == null) {
                            loadedBitmap = BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.video_default_thumbnail);
                        }
                        if (loadedBitmap != null
                                && (uri == null ? mShowingUri == null : uri.equals(mShowingUri))) {
                            notifyThumbnailLoaded(loadedBitmap);
                        }
                    }
                }, false);
        thumbnailTask.setThumbnailLoader(thumbnailLoader);
        thumbnailTask.execute(uri, imageResource);
    }

    private void notifyThumbnailLoaded(Bitmap bitmap) {
        // Reads the field once into a local, then sets the bitmap in both the collapsed and
        // expanded views and reposts under the same ID.
        Notification notification = mNotification;
        if (notification != null) {
            notification.contentView.setImageViewBitmap(R.id.notification_thumbnail, bitmap);
            notification.bigContentView.setImageViewBitmap(R.id.notification_thumbnail, bitmap);
            mNotificationManager.notify(NOTIFICATION_ID_PLAYER, notification);
        }
    }

    /**
     * Sets the progress bar on a clone of the stored notification, using mDuration and mProgress
     * as they are when it runs, then reposts that clone.
     */
    private final Runnable mUpdateNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mNotification != null) {
                Notification uiThreadNotification = mNotification.clone();
                setupProgressBar(uiThreadNotification.bigContentView, mDuration, mProgress);
                mNotificationManager.notify(NOTIFICATION_ID_PLAYER, uiThreadNotification);
            }
        }
    };
}
