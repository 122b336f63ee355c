/*
 * Builds an analytics event of type "AlbumLaunchSetting" that records the current banner slideshow
 * setting and a first-launch flag, and passes it to the DataSenderManager singleton. Gson nests
 * the values under "data" with the keys "banner_slideshow_setting" and "is_first_launch".
 */
package com.sonyericsson.album.banner.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddLaunchSettingEvent extends BaseEvent {

    private static final String TYPE = "AlbumLaunchSetting";

    @SerializedName("data")
    private final Data mData;

    public IddLaunchSettingEvent(String bannerSlideshowSetting, Boolean isLaunched) {
        super(TYPE);
        mData = new Data(bannerSlideshowSetting, isLaunched);
    }

    /**
     * Start the data tracking for banner idd.
     * @param settingType type of settings.
     * @param isFirstLaunched or not first launch.
     */
    public static void trackEvent(IddBannerSettingsType settingType, boolean isFirstLaunched) {
        // A null setting type becomes a null text, so the event is still sent.
        String mSettingType =  settingType == null ? null : settingType.getTypeText();

        // The primitive boolean is autoboxed to the Boolean that the constructor takes.
        IddLaunchSettingEvent iddLaunchSettingEvent = new
                IddLaunchSettingEvent(mSettingType, isFirstLaunched);

        DataSenderManager.getInstance().sendEvent(iddLaunchSettingEvent);
    }
    private static class Data {

        @SerializedName("banner_slideshow_setting")
        private final String mBannerSlideshowSetting;

        /**
         * Holds the first-launch flag as a Boolean object, which the constructor's boxed parameter
         * allows to be null.
         */
        @SerializedName("is_first_launch")
        private final Boolean mIsFirstLaunch;

        Data(String settingType, Boolean isLaunched) {
            mBannerSlideshowSetting = settingType;
            mIsFirstLaunch = isLaunched;
        }
    }
}
