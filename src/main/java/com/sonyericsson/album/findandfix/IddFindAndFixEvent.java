/*
 * Packages a snapshot of twenty-two integer counters and a trigger label into a statistics event,
 * then hands it off for sending. The static trackEvent is the only way to build one: it calls the
 * private constructor, which passes the fixed type name to BaseEvent and copies every value into
 * an immutable nested Data object. The event then goes to DataSenderManager. The Gson
 * SerializedName annotations fix the JSON keys, so the counters appear inside a "data" object
 * under snake_case names, whatever the Java fields are called.
 */
package com.sonyericsson.album.findandfix;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IDD event tracker class.
 */
public class IddFindAndFixEvent extends BaseEvent {
    /**
     * Event type string handed to the BaseEvent constructor. It is the same for every event this
     * class creates, whatever the trigger.
     */
    private static final String TYPE = "AlbumFindAndFixEvent";

    /**
     * Gson writes the whole payload under the "data" key, so renaming this field leaves the
     * serialized form unchanged.
     */
    @SerializedName("data")
    private final Data mData;

    /**
     * Enum to represent find and fix trigger
     */
    public enum Trigger {
        /**
         * Only the text from getString reaches the payload, not the enum constant name; for
         * example, FINISH is stored as "finish_find_and_fix".
         */
        APPEAR("appear_find_and_fix"), FINISH("finish_find_and_fix");
        private final String mText;
        Trigger(String text) {
            mText = text;
        }
        public String getString() {
            return mText;
        }
    }

    /**
     * Private, so events can only be built and sent together through trackEvent; no caller can
     * hold an event without it being sent.
     */
    private IddFindAndFixEvent(int totalCount, int typeNoneCount, int typeImageCount,
            int typeAudioCount, int typeVideoCount, int typePlaylistCount,
            int fsImageDcimAndroCount, int fsImagePicturesCount, int fsVideoDcimAndroCount,
            int fsVideoMoviesCount, int msImageDcimAndroCount, int msImagePicturesCount,
            int msVideoDcimAndroCount, int msVideoMoviesCount, int differenceCount,
            int pvImageCount, int pvVideoCount, int sdAvailability, int sdMountState,
            int sdWritable, int noParentImageCount, int noParentVideoCount, Trigger trigger) {
        // Java requires the super call to come first, so the type is fixed before the payload
        // exists.
        super(TYPE);
        // trigger is turned into its text here, so a null trigger throws NullPointerException
        // during construction and nothing is sent.
        mData = new Data(totalCount, typeNoneCount, typeImageCount, typeAudioCount, typeVideoCount,
                typePlaylistCount, fsImageDcimAndroCount, fsImagePicturesCount,
                fsVideoDcimAndroCount, fsVideoMoviesCount, msImageDcimAndroCount,
                msImagePicturesCount, msVideoDcimAndroCount, msVideoMoviesCount, differenceCount,
                pvImageCount, pvVideoCount, sdAvailability, sdMountState, sdWritable,
                noParentImageCount, noParentVideoCount, trigger.getString());
    }

    /**
     * Track event using IDD
     * @param totalCount total count
     * @param typeNoneCount type none count
     * @param typeImageCount type image count
     * @param typeAudioCount type audio count
     * @param typeVideoCount type video count
     * @param typePlaylistCount type playlist count
     * @param fsImageDcimAndroCount fs image dcim andro count
     * @param fsImagePicturesCount fs image pictures count
     * @param fsVideoDcimAndroCount fs video dcim andro count
     * @param fsVideoMoviesCount fs video movies count
     * @param msImageDcimAndroCount ms image dcim andro count
     * @param msImagePicturesCount ms image pictures count
     * @param msVideoDcimAndroCount ms video dcim andro count
     * @param msVideoMoviesCount ms video movies count
     * @param differenceCount difference count
     * @param pvImageCount pv image count
     * @param pvVideoCount pv video count
     * @param sdAvailability sd card availability
     * @param sdMountState sd card mount state
     * @param sdWritable sd card writable
     * @param noParentImageCount no parent image count
     * @param noParentVideoCount no parent video count
     * @param trigger trigger type
     */
    public static void trackEvent(int totalCount, int typeNoneCount, int typeImageCount,
            int typeAudioCount, int typeVideoCount, int typePlaylistCount, int fsImageDcimAndroCount,
            int fsImagePicturesCount, int fsVideoDcimAndroCount, int fsVideoMoviesCount,
            int msImageDcimAndroCount, int msImagePicturesCount, int msVideoDcimAndroCount,
            int msVideoMoviesCount, int differenceCount, int pvImageCount, int pvVideoCount,
            int sdAvailability, int sdMountState, int sdWritable,
            int noParentImageCount, int noParentVideoCount, Trigger trigger) {
        // Every counter is a plain int passed by position, so two swapped arguments still compile
        // and land silently under each other's JSON keys; the order must match the constructor and
        // Data exactly.
        IddFindAndFixEvent event = new IddFindAndFixEvent(totalCount, typeNoneCount, typeImageCount,
                typeAudioCount, typeVideoCount, typePlaylistCount, fsImageDcimAndroCount,
                fsImagePicturesCount, fsVideoDcimAndroCount, fsVideoMoviesCount,
                msImageDcimAndroCount, msImagePicturesCount, msVideoDcimAndroCount,
                msVideoMoviesCount, differenceCount, pvImageCount, pvVideoCount,
                sdAvailability, sdMountState, sdWritable,
                noParentImageCount, noParentVideoCount, trigger);
        // Delivery is left to the object returned by DataSenderManager.getInstance(); this method
        // returns nothing and reports no outcome to its caller.
        DataSenderManager.getInstance().sendEvent(event);
    }

    /**
     * Holds the payload only for serialization, so it has no getters. It is static, so it keeps no
     * reference to the enclosing event, and its final fields are fixed once the constructor ends.
     */
    private static class Data {
            /**
             * Each JSON key comes from the annotation, not the field name; changing a key string
             * changes what the receiving side sees.
             */
            @SerializedName("total_count")
            private final int mTotalCount;
            @SerializedName("type_none_count")
            private final int mTypeNoneCount;
            @SerializedName("type_image_count")
            private final int mTypeImageCount;
            @SerializedName("type_audio_count")
            private final int mTypeAudioCount;
            @SerializedName("type_video_count")
            private final int mTypeVideoCount;
            @SerializedName("type_playlist_count")
            private final int mTypePlaylistCount;
            @SerializedName("fs_image_dcim_andro_count")
            private final int mFsImageDcimAndroCount;
            @SerializedName("fs_image_pictures_count")
            private final int mFsImagePicturesCount;
            @SerializedName("fs_video_dcim_andro_count")
            private final int mFsVideoDcimAndroCount;
            @SerializedName("fs_video_movies_count")
            private final int mFsVideoMoviesCount;
            @SerializedName("ms_image_dcim_andro_count")
            private final int mMsImageDcimAndroCount;
            @SerializedName("ms_image_pictures_count")
            private final int mMsImagePicturesCount;
            @SerializedName("ms_video_dcim_andro_count")
            private final int mMsVideoDcimAndroCount;
            @SerializedName("ms_video_movies_count")
            private final int mMsVideoMoviesCount;
            @SerializedName("difference_count")
            private final int mDifferenceCount;
            @SerializedName("pv_image_count")
            private final int mPvImageCount;
            @SerializedName("pv_video_count")
            private final int mPvVideoCount;
            /**
             * The three storage-card values are opaque ints whose meaning is chosen by the caller.
             * Their keys use the "sdcard_" prefix, unlike the "Sd" field names.
             */
            @SerializedName("sdcard_availability")
            private final int mSdAvailability;
            @SerializedName("sdcard_mount_state")
            private final int mSdMountState;
            @SerializedName("sdcard_writable")
            private final int mSdWritable;
            @SerializedName("no_parent_image_count")
            private final int mNoParentImageCount;
            @SerializedName("no_parent_video_count")
            private final int mNoParentVideoCount;
            /**
             * Holds the trigger text, never the enum itself, so only the strings from
             * Trigger.getString appear here when built through the enclosing constructor.
             */
            @SerializedName("trigger")
            private final String mTrigger;

        /**
         * Parameter order mirrors trackEvent and the outer constructor one for one. Adding a
         * counter means updating all three signatures, the call sites and a new annotated field
         * together.
         */
        Data(int totalCount, int typeNoneCount, int typeImageCount, int typeAudioCount,
                int typeVideoCount, int typePlaylistCount, int fsImageDcimAndroCount,
                int fsImagePicturesCount, int fsVideoDcimAndroCount, int fsVideoMoviesCount,
                int msImageDcimAndroCount, int msImagePicturesCount, int msVideoDcimAndroCount,
                int msVideoMoviesCount, int differenceCount, int pvImageCount, int pvVideoCount,
                int sdAvailability, int sdMountState, int sdWritable,
                int noParentImageCount, int noParentVideoCount, String trigger) {
            // Values are copied without checks, so negative or inconsistent counts are serialized
            // as they are.
            this.mTotalCount = totalCount;
             this.mTypeNoneCount = typeNoneCount;
            this.mTypeImageCount = typeImageCount;
            this.mTypeAudioCount = typeAudioCount;
            this.mTypeVideoCount = typeVideoCount;
            this.mTypePlaylistCount = typePlaylistCount;
            this.mFsImageDcimAndroCount = fsImageDcimAndroCount;
            this.mFsImagePicturesCount = fsImagePicturesCount;
            this.mFsVideoDcimAndroCount = fsVideoDcimAndroCount;
            this.mFsVideoMoviesCount = fsVideoMoviesCount;
            this.mMsImageDcimAndroCount = msImageDcimAndroCount;
            this.mMsImagePicturesCount = msImagePicturesCount;
            this.mMsVideoDcimAndroCount = msVideoDcimAndroCount;
            this.mMsVideoMoviesCount = msVideoMoviesCount;
            this.mDifferenceCount = differenceCount;
            this.mPvImageCount = pvImageCount;
            this.mPvVideoCount = pvVideoCount;
            this.mSdAvailability = sdAvailability;
            this.mSdMountState = sdMountState;
            this.mSdWritable = sdWritable;
            this.mNoParentImageCount = noParentImageCount;
            this.mNoParentVideoCount = noParentVideoCount;
            this.mTrigger = trigger;
        }
    }
}
