package com.sonyericsson.album.amazon.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * This is the iDD for viewing ready ditecting amazon picture.
 */
public class IddAmazonViewingReadyEvent extends BaseEvent {

    /**
     * Event type name handed to BaseEvent to identify this event kind.
     */
    private static final String TYPE = "AlbumAmazonViewingReady";

    private static class Data {
        /**
         * Count of cloud items, sent as given with no range check.
         */
        @SerializedName("num_of_cloud_content")
        private final int mNumOfCloudContent;

        Data(int numOfCloudContent) {
            mNumOfCloudContent = numOfCloudContent;
        }
    }

    @SerializedName("data")
    private final Data mData;

    private IddAmazonViewingReadyEvent(int numOfCloudContent) {
        super(TYPE);
        mData = new Data(numOfCloudContent);
    }

    /**
     * Transmit amazon viewing ready event.
     *
     * @param numOfCloudContent the number of amazon pictures.
     */
    public static void trackEvent(int numOfCloudContent) {
        // One event is sent per call.
        final IddAmazonViewingReadyEvent event
                = new IddAmazonViewingReadyEvent(numOfCloudContent);
        DataSenderManager.getInstance().sendEvent(event);
    }
}
