package com.sonyericsson.album.amazon.ui;

import android.app.PendingIntent;
import android.support.annotation.DrawableRes;

/**
 * A class to hold data for notification action.
 *
 */
public class NotificationActionData {
    /**
     * Values are assigned only in the constructor and no setters exist, so an instance never
     * changes after creation.
     */
    private int mIconResId;
    private CharSequence mTitle;
    private PendingIntent mPendingIntent;

    /**
     * Constructor.
     *
     * @param iconResId A drawable resource for displaying this as an action.
     * @param title the action name to be shown.
     * @param pendingIntent the PendingIntent to fire when user click the action.
     */
    public NotificationActionData(@DrawableRes int iconResId, CharSequence title,
            PendingIntent pendingIntent) {
        // Null values are not checked here; they are passed unchanged to addAction when the
        // notification is built.
        mIconResId = iconResId;
        mTitle = title;
        mPendingIntent = pendingIntent;
    }

    /**
     * Gets the drawable resource for displaying this as an action.
     *
     * @return A drawable resource for displaying this as an action.
     */
    public int getIconResId() {
        return mIconResId;
    }

    /**
     * Gets the PendingIntent to fire when user click the action.
     *
     * @return the PendingIntent to fire when user click the action.
     */
    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    /**
     * Gets the action name to be shown.
     *
     * @return the action name to be shown.
     */
    public CharSequence getTitle() {
        return mTitle;
    }
}
