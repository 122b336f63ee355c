/*
 * Builds an analytics event of type "AlbumBannerSlideshowSetting" that holds the setting's text
 * before and after a change, and passes it to the DataSenderManager singleton. The Gson
 * annotations nest the two values under "data" with the keys "before" and "after".
 */
package com.sonyericsson.album.banner.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddBannerSlideshowSettingEvent extends BaseEvent {

    private static final String TYPE = "AlbumBannerSlideshowSetting";

    /**
     * Serialized under "data", so the payload is shaped like data.before and data.after.
     */
    @SerializedName("data")
    private final Data mData;

    public IddBannerSlideshowSettingEvent(String before, String after) {
        super(TYPE);
        mData = new Data(before, after);
    }

    /**
     * Start the data tracking for banner idd.
     * @param before settingType before changing settings.
     * @param after  settingType after changing settings.
     */
    public static void trackEvent(IddBannerSettingsType before, IddBannerSettingsType after) {
        // A null setting becomes a null text instead of throwing, so an unknown side is still
        // sent, with no value.
        String beforeText = before == null ? null : before.getTypeText();
        String afterText  = after == null ? null : after.getTypeText();
        IddBannerSlideshowSettingEvent iddBannerSlideShowSettingEvent = new
                IddBannerSlideshowSettingEvent(beforeText, afterText);

        // The event is built and handed off in the same call, and this class keeps no reference to
        // it.
        DataSenderManager.getInstance().sendEvent(iddBannerSlideShowSettingEvent);
    }

    private static class Data {

        @SerializedName("before")
        private final String mBefore;

        @SerializedName("after")
        private final String mAfter;

        Data(String before, String after) {
            mBefore = before;
            mAfter = after;
        }
    }
}
