/*
 * Common base for Amazon Drive notification controllers that supplies the accent color from a
 * resource and one shared group name, so subclasses only provide builders, ids and messages.
 */
package com.sonyericsson.album.amazon.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.album.amazon.R;

public abstract class AmazonDriveNotificationController extends NotificationControllerBase {
    private static final String NOTIFICATION_GROUP = "amazon_notification";

    public AmazonDriveNotificationController(Context context) {
        super(context);
    }

    @Override
    int getColor() {
        return ContextCompat.getColor(mContext, R.color.lib_amazon_notification_items_color);
    }

    @Override
    String getGroup() {
        return NOTIFICATION_GROUP;
    }
}
