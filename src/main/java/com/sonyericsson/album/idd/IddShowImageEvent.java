package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.ContentType;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * A BaseEvent(AlbumShowImage) that includes all the data.
 */
public class IddShowImageEvent extends BaseEvent {

    private static final String TYPE = "AlbumShowImage";

    @SerializedName("data")
    private final Data mShowImageData;


    private IddShowImageEvent(Integer width, Integer height, ContentType contentType,
                              Location location, boolean hasGeolocation, String mimeType,
                              String dateTaken) {
        super(TYPE);
        // contentType and location must not be null; getString() is called on them here.
        mShowImageData = new Data(width, height, contentType.getString(), location.getString(),
                hasGeolocation, mimeType, dateTaken);
    }

    /**
     * Build an IddShowImageEvent with a set of image data or details and send it to IDD.
     *
     * @param width         The image width of the target media in pixels.
     * @param height        The image height of the target media in pixels.
     * @param contentType   The content type of the target media.
     * @param location      The location of the target media.
     * @param hasGeolocation Whether the target media has geolocation information or not.
     * @param mimeType      The mime types of the target media.
     * @param dateTaken     The taken date of the target media.
     */
    public static void trackEvent(int width, int height, ContentType contentType, Location location,
                                  boolean hasGeolocation, String mimeType, long dateTaken) {
        // A width or height of zero or less becomes null. mimeType skips formatStringData, so an
        // empty string is sent as it is. dateTaken becomes an ISO 8601 string in the default time
        // zone.
        IddShowImageEvent event = new IddShowImageEvent(IddUtil.formatIntegerData(width),
                IddUtil.formatIntegerData(height),
                contentType, location, hasGeolocation, mimeType,
                IddUtil.formatTimeData(dateTaken));
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        /**
         * Integer rather than int, so a null from formatIntegerData can be stored. Gson leaves
         * null fields out by default.
         */
        @SerializedName("width")
        private final Integer mWidth;

        @SerializedName("height")
        private final Integer mHeight;

        @SerializedName("content_type")
        private final String mContentType;

        @SerializedName("location")
        private final String mLocation;

        /**
         * A primitive, so "has_geotag" is always written, even when false.
         */
        @SerializedName("has_geotag")
        private final boolean mHasGeolocation;

        @SerializedName("mime_type")
        private final String mMimeType;

        @SerializedName("date_taken")
        private final String mDateTaken;

        Data(Integer width, Integer height, String contentType, String location,
             boolean hasGeolocation, String mimeType, String dateTaken) {
            mWidth = width;
            mHeight = height;
            mContentType = contentType;
            mLocation = location;
            mHasGeolocation = hasGeolocation;
            mMimeType = mimeType;
            mDateTaken = dateTaken;
        }
    }

    /**
     * Defines available image content types for AlbumShowImage event.
     */
    public enum ImageContentType implements ContentType {

        /**
         * A sound photo.
         */
        SOUND_PHOTO("sound_photo"),

        /**
         * A photo made with AR effect.
         */
        AR_EFFECT("ar_effect"),

        /**
         * A burst normal photo.
         */
        BURST_NORMAL("burst_normal"),

        /**
         * A burst time shift photo.
         */
        BURST_TIME_SHIFT("burst_time_shift"),

        /**
         * A predictive capture photo.
         */
        PREDICTIVE_CAPTURE("predictive_capture"),

        /**
         * Normal photo.
         */
        NORMAL("normal"),

        /**
         * Any other photo.
         */
        OTHER("other");

        /**
         * This value is written as "content_type".
         */
        private final String mText;

        ImageContentType(String text) {
            mText = text;
        }

        @Override
        public String getString() {
            return mText;
        }
    }

    /**
     * Defines available locations for AlbumShowImage event.
     */
    public enum Location {

        /**
         * Content is in a camera folder.
         */
        CAMERA("local_camera_folder"),

        /**
         * Normal content in the device.
         */
        LOCAL("local"),

        /**
         * Online content.
         */
        ONLINE("online");

        /**
         * These strings match IddVideoPlaybackEvent.Location, but it is a separate enum. A change
         * to one does not change the other.
         */
        private final String mText;


        Location(String text) {
            mText = text;
        }

        /**
         * Returns string value of the enum to be used in IDD data.
         *
         * @return The current value.
         */
        public String getString() {
            return mText;
        }

    }

}
