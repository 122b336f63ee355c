package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.ContentType;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * A BaseEvent(AlbumVideoPlayback) that includes all the data.
 */
public class IddVideoPlaybackEvent extends BaseEvent {

    @SerializedName("data")
    private final Data mVideoPlaybackData;

    private IddVideoPlaybackEvent(ContentType contentType, Location location,
                                  Integer duration, String captureRateType, String mime,
                                  String dateTaken) {
        // This event type is written as "type".
        super("AlbumVideoPlayback");

        // contentType and location must not be null; getString() is called on them here.
        mVideoPlaybackData = new Data(contentType.getString(), location.getString(),
                                      duration, captureRateType, mime, dateTaken);
    }

    /**
     * Build an IddVideoPlaybackEvent with a set of video data or details and send it to IDD.
     *
     * @param contentType     The content type of the target media.
     * @param location        The location of the target media.
     * @param duration        The video duration if it's video.
     * @param captureRateType The capture rate type if it's video.
     * @param mime            The mime types of the target media.
     * @param dateTaken       The taken date of the target media.
     */
    public static void trackEvent(ContentType contentType, Location location,
                                  int duration, String captureRateType, String mime,
                                  long dateTaken) {
        // A duration of zero or less becomes null. captureRateType and mime skip formatStringData,
        // so empty strings are sent as they are. A null from getCaptureRateType is left out by
        // Gson.
        IddVideoPlaybackEvent event = new IddVideoPlaybackEvent(
                contentType,
                location,
                IddUtil.formatIntegerData(duration),
                captureRateType,
                mime,
                IddUtil.formatTimeData(dateTaken));
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        @SerializedName("content_type")
        private final String mContentType;

        @SerializedName("location")
        private final String mLocation;

        /**
         * Integer, so a null duration from formatIntegerData can be stored and left out of the
         * JSON.
         */
        @SerializedName("duration")
        private final Integer mDuration;

        /**
         * Holds the file-name part, such as "120F" or "P120F", not a VideoContentType value.
         */
        @SerializedName("capture_rate_type")
        private final String mCaptureRateType;

        @SerializedName("mime_type")
        private final String mMime;

        @SerializedName("date_taken")
        private final String mDateTaken;

        Data(String contentType, String location, Integer duration, String captureRateType,
             String mime, String dateTaken) {
            mContentType = contentType;
            mLocation = location;
            mDuration = duration;
            mCaptureRateType = captureRateType;
            mMime = mime;
            mDateTaken = dateTaken;
        }
    }

    /**
     * Defines available video content types for AlbumVideoPlayback event.
     */
    public enum VideoContentType implements ContentType {

        /**
         * Normal video.
         */
        NORMAL("normal"),

        /**
         * 4K video.
         */
        V4K("4k"),

        /**
         * Slow motion in legacy frame rate.
         */
        V120F("120f"),

        /**
         * Timeshift video.
         */
        TIMESHIFT("timeshift"),

        /**
         * Slow motion in current frame rate.
         */
        SLOW_MOTION("slow_motion"),

        /**
         * High Frame Rate video
         */
        HIGH_FRAME_RATE("high_frame_rate"),

        /**
         * HDR (High Dynamic Range) video.
         */
        HDR("hdr"),

        /**
         * 4K HDR video.
         */
        V4K_HDR("4k_hdr");

        /**
         * This value is written as "content_type".
         */
        private final String contentType;

        VideoContentType(String type) {
            contentType = type;
        }

        @Override
        public String getString() {
            return contentType;
        }
    }

    /**
     * Defines available locations for AlbumVideoPlayback event.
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
         * These strings match IddShowImageEvent.Location, but it is a separate enum. A change to
         * one does not change the other.
         */
        private final String mLocation;

        Location(String location) {
            mLocation = location;
        }

        /**
         * Returns string value of the enum to be used in IDD data.
         *
         * @return The current value.
         */
        public String getString() {
            return mLocation;
        }
    }
}
