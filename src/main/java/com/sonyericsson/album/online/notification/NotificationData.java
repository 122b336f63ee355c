package com.sonyericsson.album.online.notification;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stores data needed for notifications.
 */
public abstract class NotificationData {

    private final Context mContext;

    /**
     * Used by ShareNotification as both the notification id and the PendingIntent request code.
     * Two uploads shown at once with the same id replace each other.
     */
    private final int mInstanceId;

    /**
     * Null until set; this also applies to the other text, image and action fields below.
     */
    private String mNotificationTitle;

    private String mNotificationMessage;

    private String mProgress;

    private String mNotificationActionPackageName;

    private String mNotificationActionClassName;

    private String mNotificationImage;

    /**
     * Cached thumbnail. When it is set, ShareNotification uses it instead of decoding the image
     * path.
     */
    private Bitmap mNotificationBitmap;

    /**
     * Defaults to false.
     */
    private boolean mActionVisibility;

    /**
     * Create data for a notification.
     *
     * @param context The context is required to build notifications.
     * @param instanceId The instance ID associated with the notification.
     */
    public NotificationData(final Context context, final int instanceId) {
        // Kept for the object's lifetime; ShareNotification uses it to load thumbnails and create
        // pending intents.
        mContext = context;
        mInstanceId = instanceId;
    }

    /**
     * Gets the context associated with this notification.
     *
     * @return the context used to create the notification.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Gets the title for the notification. It will be displayed in the
     * notification icon and within the created notification entry in the
     * notification bar.
     *
     * @return the title.
     */
    public String getNotificationTitle() {
        return mNotificationTitle;
    }

    /**
     * Sets the title for the notification. It will be displayed in the
     * notification icon and within the created notification entry in the
     * notification bar.
     *
     * @param message the title.
     */
    public void setNotificationTitle(final String message) {
        // Despite the parameter name, this sets the title, not the message.
        mNotificationTitle = message;
    }

    /**
     * The message to be shown in notification when the upload has finished.
     *
     * @return the message.
     */
    public String getNotificationMessage() {
        return mNotificationMessage;
    }

    /**
     * The message to be shown in notification when the upload has finished. if
     * empty, default message is displayed.
     *
     * @param message the message.
     */
    public void setNotificationMessage(final String message) {
        // ShareNotification sets this to an empty string before posting success and failure
        // notifications, which selects the default message.
        mNotificationMessage = message;
    }

    /**
     * The message to be displayed as progress while the item is being uploaded.
     *
     * @return the message showed as progress in notification.
     */
    public String getProgress() {
        return mProgress;
    }

    /**
     * The message to be displayed as progress while the item is being uploaded.
     *
     * @param message the progress message.
     */
    public void setProgress(final String message) {
        mProgress = message;
    }

    /**
     * Gets the package name of receiver to be started when action was finished.
     *
     * @return the package name for this notification.
     */
    public String getNotificationActionPackageName() {
        return mNotificationActionPackageName;
    }

    /**
     * Sets the package name of receiver to be started when action was finished.
     * If no action activity is provided, the default action would be used.
     *
     * @param packageName receiver to be started on notification click.
     */
    public void setNotificationActionPackageName(final String packageName) {
        // A retry or action intent is built only when both the package name and the class name are
        // non-null.
        mNotificationActionPackageName = packageName;
    }

    /**
     * Gets the name of receiver to be started when action was finished.
     *
     * @return the class name for this notification.
     */
    public String getNotificationActionClassName() {
        return mNotificationActionClassName;
    }

    /**
     * Sets the receiver to be started when action was finished.
     *
     * @param activity Class to be started when notification was clicked.
     */
    public void setNotificationActionClassName(final String activity) {
        mNotificationActionClassName = activity;
    }

    /**
     * Usually the notification is visible when the error notification is
     * cancelled.
     *
     * @return whether the user has cancelled or not.
     */
    public boolean getActionVisibility() {
        return mActionVisibility;
    }

    /**
     * The notification is visible when the error notification is cancelled.
     * Default is not visible.
     *
     * @param visible if the notification should be visible.
     */
    public void setActionActionVisibility(final boolean visible) {
        // Sets the same flag that getActionVisibility returns.
        mActionVisibility = visible;
    }

    /**
     * Get a path to a notification's image file.
     *
     * @return the path to image file.
     */
    public String getNotificationImage() {
        return mNotificationImage;
    }

    /**
     * Set path to a notifications image.
     *
     * @param imagePath
     *            path to file representing the image.
     */
    public void setNotificationImage(final String imagePath) {
        // Parsed with Uri.parse when a thumbnail is needed; it is used only while no bitmap is
        // set.
        mNotificationImage = imagePath;
    }

    /**
     * Get the notification's image.
     *
     * @return the image which shall represent the notification.
     */
    public Bitmap getNotificationBitmap() {
        return mNotificationBitmap;
    }

    /**
     * Set the notification's image.
     *
     * @param image
     *            image as a bitmap.
     */
    public void setNotificationBitmap(final Bitmap image) {
        // ShareNotification stores the thumbnail here once during progress updates so later
        // updates reuse it.
        mNotificationBitmap = image;
    }

    /**
     * Gets the instance ID associated with this notification.
     *
     * @return the instance ID.
     */
    public int getInstanceId() {
        return mInstanceId;
    }
}
