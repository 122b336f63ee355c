/*
 * Mutable per-upload state that ShareNotification reads to build each notification for one share.
 */
package com.velnenor.socialengine.plugins.common.notification;

import android.content.Context;
import android.graphics.Bitmap;

public class NotificationData {

    /**
     * Serves as both notification id and PendingIntent request code, so each instance maps to one
     * notification.
     */
    public int instanceId = -1;
    public int actionIconRefresh, actionIconCancel;
    public String notificationMessage, notificationTitle;
    public String notificationActionClassName, notificationActionPackageName;
    public String notificationImage;
    public Bitmap notificationBitmap;
    public String progress;
    public Context context;
    public boolean showAction = true;

    public NotificationData(Context context, int instanceId) {
        this.context = context;
        this.instanceId = instanceId;
    }
}
