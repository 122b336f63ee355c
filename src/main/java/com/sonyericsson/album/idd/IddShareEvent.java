package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * A BaseEvent(AlbumShare) that includes all the data.
 */
public class IddShareEvent extends BaseEvent {

    private static final String TYPE = "AlbumShare";

    /**
     * Gson writes the event fields under "data", next to "type" from BaseEvent; the names in Data
     * set the JSON keys.
     */
    @SerializedName("data")
    private final Data mShareData;


    private IddShareEvent(String mimeType, String sharePackageName,
                          String shareAsNotOriginal, boolean isLatestShare) {
        super(TYPE);
        mShareData = new Data(mimeType, sharePackageName, shareAsNotOriginal, isLatestShare);
    }

    /**
     * Build an IddShareEvent with shared media details and send it to IDD.
     *
     * @param mimeType        The mime types of shared media.
     * @param sharePackageName The package name of the app the media is shared to.
     * @param isLatestShare   True if it's the latest shared item.
     */
    public static void trackEvent(String mimeType, String sharePackageName,
                                  boolean isLatestShare) {
        // This overload has no "shown as" type, so null is passed and "share_as_not_original" is
        // left out of the data.
        IddShareEvent event = new IddShareEvent(IddUtil.formatStringData(mimeType),
                IddUtil.formatStringData(sharePackageName),
                null,
                isLatestShare);
        DataSenderManager.getInstance().sendEvent(event);
    }

    /**
     * Build an IddShareEvent with shared media details and send it to IDD.
     *
     * @param mimeType                The mime types of shared media.
     * @param sharePackageName        The package name of the app the media is shared to.
     * @param shareAsNotOriginal The type which the file is shared as. e.g. If image+video
     *                                was selected and shared as video, "video" should be passed.
     * @param isLatestShare           True if it's the latest shared item.
     */
    public static void trackEvent(String mimeType, String sharePackageName,
                                  String shareAsNotOriginal, boolean isLatestShare) {
        IddShareEvent event = new IddShareEvent(IddUtil.formatStringData(mimeType),
                IddUtil.formatStringData(sharePackageName),
                IddUtil.formatStringData(shareAsNotOriginal),
                isLatestShare);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        @SerializedName("mime_type")
        private final String mMimeType;

        @SerializedName("app_to")
        private final String mSharePackageName;

        @SerializedName("share_as_not_original")
        private final String mShareAsNotOriginal;

        @SerializedName("is_latest_share")
        private final boolean mIsLatestShare;

        Data(String mimeType, String sharePackageName,
             String shareAsNotOriginal, boolean isLatestShare) {
            mMimeType = mimeType;
            mSharePackageName = sharePackageName;
            // Only an exact match of a ShareAsNotOriginal string ("video" or "cover") is kept; any
            // other value, including null, is stored as null.
            mShareAsNotOriginal = !ShareAsNotOriginal.isExist(shareAsNotOriginal) ? null : shareAsNotOriginal;
            mIsLatestShare = isLatestShare;
        }
    }

    /**
     * Defines the types a file can be shared as, other than its original, for AlbumShare event.
     */
    public enum ShareAsNotOriginal {

        /**
         * Shared as video.
         */
        VIDEO("video"),

        /**
         * Shared as cover.
         */
        COVER("cover");

        private final String mShareType;

        ShareAsNotOriginal(String shareType) {
            mShareType = shareType;
        }

        /**
         * Callers pass this value to trackEvent so that it passes the isExist check.
         */
        public String getString() {
            return mShareType;
        }

        /**
         * The comparison is case-sensitive, so "Video" is rejected. A null type never matches,
         * because equals(null) is false.
         */
        private static boolean isExist(String type) {
            for (ShareAsNotOriginal shareAsNotOriginal : values()) {
                if (shareAsNotOriginal.getString().equals(type)) {
                    return true;
                }
            }
            return false;
        }
    }

}
