/*
 * Reports an app launch with the launching app's name and counts of images, videos, favorites and
 * hidden items. trackEvent formats the name, the private constructor copies all five values into a
 * Data payload, and DataSenderManager sends it.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddLaunchEvent extends BaseEvent {

    private static final String TYPE = "AlbumLaunch";

    /**
     * The source name goes through IddUtil.formatStringData here, before construction, so the
     * constructor and Data store it as received. The four counts pass through unchanged, with no
     * range check.
     */
    public static void trackEvent(
            String launchSourceApplicationName,
            int numOfImage,
            int numOfVideo,
            int numOfFavorite,
            int numOfHidden) {
        IddLaunchEvent iddLaunchEvent = new IddLaunchEvent(
                IddUtil.formatStringData(launchSourceApplicationName),
                numOfImage,
                numOfVideo,
                numOfFavorite,
                numOfHidden);
        DataSenderManager.getInstance().sendEvent(iddLaunchEvent);
    }

    @SerializedName("data")
    private final Data mLaunchData;

    private IddLaunchEvent(
            String launchSourceApplicationName,
            int numOfImage,
            int numOfVideo,
            int numOfFavorite,
            int numOfHidden) {
        super(TYPE);
        mLaunchData = new Data(
                launchSourceApplicationName,
                numOfImage,
                numOfVideo,
                numOfFavorite,
                numOfHidden);
    }

    private static class Data {

        @SerializedName("app_from")
        private final String mLaunchApplicationName;

        @SerializedName("num_of_image")
        private final int mNumOfImage;

        @SerializedName("num_of_video")
        private final int mNumOfVideo;

        @SerializedName("num_of_favorite")
        private final int mNumOfFavorite;

        @SerializedName("num_of_hidden")
        private final int mNumOfHidden;

        /**
         * Argument order must match the parameters, because the four counts are all int and a swap
         * would compile silently.
         */
        Data(String launchSourceApplicationName,
                int numOfImage, int numOfVideo, int numOfFavorite, int numOfHidden) {
            mLaunchApplicationName = launchSourceApplicationName;
            mNumOfImage = numOfImage;
            mNumOfVideo = numOfVideo;
            mNumOfFavorite = numOfFavorite;
            mNumOfHidden = numOfHidden;
        }
    }
}
