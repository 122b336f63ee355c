package com.sonyericsson.album.amazon.checker;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IDD event for Amazon expiration notifications.
 */
public class IddAmazonExpirationNotificationEvent extends BaseEvent {

    private static final String TYPE = "AlbumAmazonExpirationNotification";

    private IddAmazonExpirationNotificationEvent(String type, Boolean checkPlan, Long storageUsed) {
        // Every event carries the fixed TYPE. The caller's type goes into data.notification_type
        // instead.
        super(TYPE);
        mData = new Data(type, checkPlan, storageUsed);
    }

    @SerializedName("data")
    private final Data mData;

    /**
     * JSON names come from SerializedName, so renaming the Java fields leaves the sent data
     * unchanged.
     */
    private static class Data {
        @SerializedName("notification_type")
        private final String mNotificationType;
        @SerializedName("check_plan")
        private final Boolean mCheckPlan;
        @SerializedName("storage_usage")
        private final Long mStorageUsage;

        Data(String type, Boolean checkPlan, Long usage) {
            mNotificationType = type;
            mCheckPlan = checkPlan;
            mStorageUsage = usage;
        }
    }

    /**
     * Create the event and send it to IDD server.
     *
     * @param type The notification type value.
     * @param checkPlan The check plan flag, may be null.
     * @param usage Amazon Usage Storage in GB, may be null.
     */
    public static void trackEvent(@NonNull String type,
                                  @Nullable Boolean checkPlan, @Nullable Long usage) {
        IddAmazonExpirationNotificationEvent event =
                new IddAmazonExpirationNotificationEvent(type, checkPlan, usage);
        // Sending is handed to the shared DataSenderManager instance.
        DataSenderManager.getInstance().sendEvent(event);
    }
}
