package com.sonyericsson.album.amazon.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The idd event which is transmitted on every manually upload process.
 * It is notifying the auto upload be enabled, disabled or kept.
 */
public class IddAmazonManualUploadEvent extends BaseEvent {

    /**
     * Event type name handed to BaseEvent to identify this event kind.
     */
    private static final String TYPE = "AlbumAmazonManualUploadEvent";

    @SerializedName("data")
    private final Data mData;

    private static class Data {
        /**
         * True when auto upload is enabled or about to be, false when disabled.
         */
        @SerializedName("auto_upload")
        private final boolean mIsAutoUpload;

        /**
         * True when the uploaded image's folder is the DCIM folder.
         */
        @SerializedName("dcim_folder")
        private final boolean mIsDcimFolder;

        Data(boolean isAutoUpload, boolean isDcimFolder) {
            mIsAutoUpload = isAutoUpload;
            mIsDcimFolder = isDcimFolder;
        }
    }

    private IddAmazonManualUploadEvent(boolean isAutoUpload, boolean isDcimFolder) {
        super(TYPE);
        mData = new Data(isAutoUpload, isDcimFolder);
    }

    /**
     * Send IDD.
     * @param isAutoUpload true if auto upload enabled or will be enabled, false for disabled.
     * @param isDcimFolder true if the folder which the image is belonging to is dcim folder.
     */
    public static void trackEvent(boolean isAutoUpload, boolean isDcimFolder) {
        // Both flags are sent together as a single event.
        final IddAmazonManualUploadEvent event
                = new IddAmazonManualUploadEvent(isAutoUpload, isDcimFolder);
        DataSenderManager.getInstance().sendEvent(event);
    }
}
