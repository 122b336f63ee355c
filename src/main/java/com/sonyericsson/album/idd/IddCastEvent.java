package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * Sends an analytics event for cast actions.
 */
public class IddCastEvent extends BaseEvent {
    /**
     * Event type passed to BaseEvent.
     */
    private static final String TYPE = "AlbumCast";

    /**
     * Gson writes the payload under the key "cast_data".
     */
    @SerializedName("cast_data")
    private final Data mCastData;

    /**
     * Types of cast possible.
     */
    public enum CastType {
        /**
         * These strings, not the enum names, are what is sent as cast_type.
         */
        GOOGLE("google_cast"), DLNA("dlna");
        private final String mText;

        CastType(String text) {
            mText = text;
        }

        public String getString() {
            return mText;
        }
    }

    private IddCastEvent(CastType type, String format, boolean isBraviaCast) {
        super(TYPE);
        mCastData = new Data(type.getString(), format, isBraviaCast);
    }

    /**
     * Builds and sends the event.
     *
     * @param type Type of cast, expecting {@link CastType#GOOGLE} or {@link CastType#DLNA}.
     * @param mime The mime of the item we are casting
     * @param braviaResume If this cast is to a Bravia device.
     */
    public static void trackEvent(CastType type, String mime, boolean braviaResume) {
        // The mime type is passed through IddUtil.formatStringData before it is stored.
        IddCastEvent event = new IddCastEvent(type, IddUtil.formatStringData(mime), braviaResume);
        DataSenderManager.getInstance().sendEvent(event);
    }

    /**
     * Payload object whose fields are written with their SerializedName keys.
     */
    private static class Data {
        @SerializedName("cast_type")
        private final String mCastType;

        @SerializedName("mime_type")
        private final String mMime;

        @SerializedName("is_bravia")
        private final boolean mIsBravia;

        Data(String type, String mime, boolean isBravia) {
            mCastType = type;
            mMime = mime;
            mIsBravia = isBravia;
        }
    }

}
