package com.sonyericsson.album.amazon.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The Idd event that is transmitted on amazon recommend popup dismiss.
 */
public class IddAmazonRecommendNotification extends BaseEvent {

    /**
     * Event type name handed to BaseEvent to identify this event kind.
     */
    private static final String TYPE = "AlbumAmazonRecommendNotification";

    /**
     * Enumeration of ButtonType when do IDD in recommend popup.
     */
    public enum ButtonType {
        /**
         * The action value that click learn more button.
         */
        LEARN_MORE("learn_more"),
        /**
         * The action value that click not now button.
         */
        NOT_NOW("not_now"),
        /**
         * The action value that cancel the notification popup by back key.
         */
        BACK_KEY("back_key"),
        /**
         * The lone semicolon lets constants be added above without editing the terminator.
         */
        ;

        private final String mButtonType;

        ButtonType(String buttonType) {
            mButtonType = buttonType;
        }

        /**
         * This lowercase label is what gets sent; Data keeps it as a String rather than the enum.
         */
        String getButtonType() {
            return mButtonType;
        }
    }

    private static class Data {
        /**
         * Passed through unchecked; the popup helper reads it from settings, defaulting to 0.
         */
        @SerializedName("notified_count")
        private final int mNotifiedCount;

        @SerializedName("pressed_button")
        private final String mButtonType;

        Data(int notifiedCount, String buttonType) {
            mNotifiedCount = notifiedCount;
            mButtonType = buttonType;
        }
    }

    @SerializedName("data")
    private final Data mData;

    private IddAmazonRecommendNotification(int notifiedCount, String buttonType) {
        super(TYPE);
        mData = new Data(notifiedCount, buttonType);
    }

    /**
     * Transmit amazon recommend notification event.
     *
     * @param notifiedCount the notified count to login popup in Amazon.
     * @param buttonType the button type.
     */
    public static void trackEvent(int notifiedCount, ButtonType buttonType) {
        // buttonType must be non-null, because getButtonType() is called before anything is sent.
        final IddAmazonRecommendNotification event
                = new IddAmazonRecommendNotification(notifiedCount, buttonType.getButtonType());
        DataSenderManager.getInstance().sendEvent(event);
    }
}
