/*
 * Reports a banner screen with its name, an optional reason and an optional month. The three
 * trackEvent overloads differ only in which values they supply. Omitted values are passed as null
 * to the private constructor.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddScreenBannerEvent extends BaseEvent {

    private static final String TYPE = "AlbumScreenBanner";

    public static void trackEvent(String name) {
        IddScreenBannerEvent iddScreenBannerEvent = new IddScreenBannerEvent(name, null, null);
        DataSenderManager.getInstance().sendEvent(iddScreenBannerEvent);
    }

    public static void trackEvent(String name, String reason) {
        IddScreenBannerEvent iddScreenBannerEvent = new IddScreenBannerEvent(name, reason,
                null);
        DataSenderManager.getInstance().sendEvent(iddScreenBannerEvent);
    }

    /**
     * Only this overload can set month. The other two always leave it null.
     */
    public static void trackEvent(String name, String reason, String month) {
        IddScreenBannerEvent iddScreenBannerEvent = new IddScreenBannerEvent(name, reason, month);
        DataSenderManager.getInstance().sendEvent(iddScreenBannerEvent);
    }

    @SerializedName("data")
    private final Data mScreenData;

    private IddScreenBannerEvent(String name, String reason, String month) {
        super(TYPE);
        mScreenData = new Data(name, reason, month);
    }

    /**
     * Payload nested under data with the keys screen, reason and month. Values are stored as
     * given, without formatting, and a null stays null.
     */
    private static class Data {

        @SerializedName("screen")
        private final String mScreen;

        @SerializedName("reason")
        private final String mReason;

        @SerializedName("month")
        private final String mMonth;

        Data(String name, String reason, String month) {
            this.mScreen = name;
            this.mReason = reason;
            this.mMonth = month;
        }
    }
}
