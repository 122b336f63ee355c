package com.sonyericsson.album.online.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.util.ImageUtil;
import com.sonyericsson.album.util.SdkUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Presents data as a notification.
 *
 */
public class ShareNotification {

    /**
     * One builder is shared by every show call on this instance.
     */
    private final Notification.Builder mNotificationBuilder;

    private final NotificationManager mNotificationManager;

    /**
     * Process-wide counter starting at 0, so ids start over when the process restarts.
     */
    private static final AtomicInteger sInstanceId = new AtomicInteger();

    /**
     * Creates an notification instance.
     *
     * @param context Context to be used when building the notification.
     */
    public ShareNotification(final Context context) {
        mNotificationBuilder = new Notification.Builder(context);
        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Gets a new instance id for this application.
     *
     * @return the new instance id.
     */
    public static int getNewInstanceId() {
        // Returns 0, 1, 2 and so on; it wraps to negative after Integer.MAX_VALUE.
        return sInstanceId.getAndIncrement();
    }

    /**
     * Show a notification that an upload has been started.
     *
     * @param data notification info.
     * @param instanceId The instance id of the object
     */
    public void showUploadStartedNotification(final NotificationData data, final int instanceId) {
        // Prefers the stored bitmap, then a thumbnail decoded from the image path, otherwise null.
        // A thumbnail decoded here is not cached in data.
        Bitmap bitmap = null != data.getNotificationBitmap() ? data.getNotificationBitmap()
                : data.getNotificationImage() != null ?
                        ImageUtil.getNotificationThumbnail(data.getContext(), Uri.parse(data.getNotificationImage()))
                        : null;

        Intent intent = new Intent();
        PendingIntent actionIntent = null;
        // The click action is attached only when both names are set; otherwise a null intent is
        // passed.
        if (data.getNotificationActionPackageName() != null && data.getNotificationActionClassName() != null) {
            intent.setClassName(data.getNotificationActionPackageName(), data.getNotificationActionClassName());
            intent.putExtra(NotificationConstants.INSTANCE_ID, data.getInstanceId());
            // Using the instance id as request code keeps each upload's PendingIntent separate;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            actionIntent = PendingIntent.getService(data.getContext(), data.getInstanceId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = SdkUtils.getOngoingNotification(mNotificationBuilder, data, bitmap, actionIntent,
                        android.R.drawable.stat_sys_upload);

        // Posted under data's instance id, so later progress, success and failure calls replace
        // this notification.
        publishNotification(data.getContext(), notification, data.getInstanceId());
    }

    /**
     * Show a notification reporting the upload progress.
     *
     * @param data notification info.
     * @param progress The amount or uploaded items.
     * @param total The total amount of items.
     */
    public void showProgressNotification(final NotificationData data, final int progress, final int total) {
        // Null data or negative counts are ignored and nothing is posted.
        if (data == null || progress < 0 || total < 0) {
            return;
        }

        // the thumbnail is loaded once and kept in the data.
        Bitmap bitmap = data.getNotificationBitmap();
        // Decoded at most once; storing it in data spares later progress updates from decoding
        // again.
        if (bitmap == null && data.getNotificationImage() != null) {
            bitmap = ImageUtil.getNotificationThumbnail(data.getContext(), Uri.parse(data.getNotificationImage()));
            data.setNotificationBitmap(bitmap);
        }

        Notification notification = SdkUtils.updateOngoingNotification(mNotificationBuilder, data, bitmap, progress,
                total);
        publishNotification(data.getContext(), notification, data.getInstanceId());
    }

    /**
     * Show a notification when complete upload success.
     *
     * @param data notification info.
     * @param openAlbumIntent Intent to trigger when the notification is
     *            interacted with.
     */
    public void showSuccessNotification(final NotificationData data, final Intent openAlbumIntent) {
        // Nothing is posted without both the data and the intent.
        if (data == null || openAlbumIntent == null) {
            return;
        }

        Bitmap bitmap = null != data.getNotificationBitmap() ? data.getNotificationBitmap()
                : data.getNotificationImage() != null ?
                        ImageUtil.getNotificationThumbnail(data.getContext(), Uri.parse(data.getNotificationImage()))
                        : null;

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so the new
        // intent's extras take effect.
        PendingIntent openAlbumPendingIntent = PendingIntent.getActivity(data.getContext(), data.getInstanceId(),
                openAlbumIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // An empty message selects the default completion text.
        data.setNotificationMessage("");

        Notification notification = SdkUtils.getDismissableNotification(mNotificationBuilder, data, bitmap,
                openAlbumPendingIntent, android.R.drawable.stat_sys_upload_done);

        publishNotification(data.getContext(), notification, data.getInstanceId());
    }

    /**
     * Show a notification in case of upload failure.
     *
     * @param data notification info.
     * @param contentIntent Intent to trigger when interacting with the
     *            notification.
     */
    public void showFailureNotification(final NotificationData data, final PendingIntent contentIntent) {
        if (data == null) {
            return;
        }

        Bitmap bitmap = data.getNotificationBitmap();
        if (bitmap == null && data.getNotificationImage() != null) {
            bitmap = ImageUtil.getNotificationThumbnail(data.getContext(), Uri.parse(data.getNotificationImage()));
        }

        PendingIntent failedPendingIntent = contentIntent;
        // A caller-supplied intent wins. Otherwise a retry intent is built that starts the action
        // service with extras describing the upload.
        if (failedPendingIntent == null
                && data.getNotificationActionPackageName() != null && data.getNotificationActionClassName() != null) {

            Intent intent = new Intent();
            intent.setClassName(data.getNotificationActionPackageName(), data.getNotificationActionClassName());
            Bundle extras = buildRetryExtras(data);
            // Extras are null for NotificationData types other than image and video; the intent is
            // then sent without them.
            if (extras != null) {
                intent.putExtras(extras);
            }
            failedPendingIntent = PendingIntent.getService(data.getContext(), data.getInstanceId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        data.setNotificationMessage("");

        Notification notification = SdkUtils.getDismissableNotification(mNotificationBuilder, data, bitmap,
                failedPendingIntent, android.R.drawable.stat_notify_error);

        publishNotification(data.getContext(), notification, data.getInstanceId());
    }

    /**
     * Publish the notification.
     *
     * @param context - The context.
     * @param notification The data for notification.
     * @param instanceId The instance id of the object
     */
    private void publishNotification(final Context context, final Notification notification, final int instanceId) {
        // Reusing the same id replaces any notification already shown for this upload.
        mNotificationManager.notify(instanceId, notification);
    }

    private static Bundle buildRetryExtras(final NotificationData data) {

        // Dispatches on the runtime type, because Java chooses an overload from the static type at
        // compile time.
        if (data instanceof ShareImageData) {
            return buildRetryExtras((ShareImageData) data);
        } else if (data instanceof ShareVideoData) {
            return buildRetryExtras((ShareVideoData) data);
        }
        return null;
    }

    /**
     * Builds retry instructions for share pictures operation.
     * @param data - The data object
     * @return Bundle containing the instructions to be inserted into Intent.
     */
    private static Bundle buildRetryExtras(final ShareImageData data) {
        Bundle extras = new Bundle();
        extras.putInt(NotificationConstants.DATA_TYPE, NotificationConstants.TYPE_IMAGE);
        // Values may be null; the images string and the audience are not stored, and URIS carries
        // the full parsed list instead.
        extras.putString(NotificationConstants.ALBUM, data.getAlbum());
        extras.putString(NotificationConstants.IMAGE_PATH, data.getImagePath());
        extras.putString(NotificationConstants.TITLE, data.getTitle());
        extras.putString(NotificationConstants.TAGS, data.getTags());
        extras.putString(NotificationConstants.LOCATION, data.getLocation());
        extras.putString(NotificationConstants.LATITUDE, data.getLatitude());
        extras.putString(NotificationConstants.LONGITUDE, data.getLongitude());
        // A copy from getUris; null if the data was built without any path or images.
        extras.putStringArray(NotificationConstants.URIS, data.getUris());
        extras.putInt(NotificationConstants.INSTANCE_ID, data.getInstanceId());
        return extras;
    }

    /**
     * Builds retry instructions for share video operation.
     * @param data - The data object.
     * @return Bundle containing the instructions to be inserted into Intent.
     */
    private static Bundle buildRetryExtras(final ShareVideoData data) {
        Bundle extras = new Bundle();
        extras.putInt(NotificationConstants.DATA_TYPE, NotificationConstants.TYPE_VIDEO);
        extras.putString(NotificationConstants.VIDEO, data.getVideo());
        extras.putString(NotificationConstants.TITLE, data.getTitle());
        extras.putString(NotificationConstants.TAGS, data.getTags());
        extras.putStringArray(NotificationConstants.URIS, data.getUris());
        extras.putInt(NotificationConstants.INSTANCE_ID, data.getInstanceId());
        return extras;
    }
}
