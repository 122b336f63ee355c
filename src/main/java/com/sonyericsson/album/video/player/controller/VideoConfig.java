package com.sonyericsson.album.video.player.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Configuration applied to video playback.
 */
public final class VideoConfig implements Parcelable {
    private final int mVideoDurationFromStart;
    private final int mVideoDurationFromEnd;
    private final boolean mSetMute;
    private final boolean mKeepScreenOn;
    private final boolean mUpdateBookmark;
    private final boolean mRegisterReceivers;
    private final boolean mShouldFinishOnCompletion;
    private final boolean mNeedToLockBitmapManager;
    private final boolean mIsEnableSoundEnhance;
    /**
     * Must equal the number of boolean fields. The parcel constructor and createBoolArray both use
     * slots 0 to 6 in the same order, and readBooleanArray rejects an array whose length differs
     * from the one written.
     */
    private static final int BOOL_ARRAY_SIZE = 7;

    /**
     * Use Builder to construct VideoConfig.
     *
     * @param constraintForStart ms, negative values are treated as 0
     * @param constraintForEnd ms, negative values are treated as 0
     * @param setMute Mute flag
     * @param keepScreenOn Screen on flag
     * @param updateBookmark Bookmark update flag
     * @param registerReceivers Register receivers flag
     * @param shouldFinishOnCompletion Finish on completion flag
     * @param needToLockBitmapManager Bitmap manager lock flag
     * @param isEnableSoundEnhance Sound enhance flag
     */
    private VideoConfig(int constraintForStart,
            int constraintForEnd,
            boolean setMute,
            boolean keepScreenOn,
            boolean updateBookmark,
            boolean registerReceivers,
            boolean shouldFinishOnCompletion,
            boolean needToLockBitmapManager,
            boolean isEnableSoundEnhance) {
        // Negative values are clamped, so -500 becomes 0 and the getters never return a negative.
        // 0 is also the builder default.
        mVideoDurationFromStart = constraintForStart < 0 ? 0 : constraintForStart;
        mVideoDurationFromEnd = constraintForEnd < 0 ? 0 : constraintForEnd;
        mSetMute = setMute;
        mKeepScreenOn = keepScreenOn;
        mUpdateBookmark = updateBookmark;
        mRegisterReceivers = registerReceivers;
        mShouldFinishOnCompletion = shouldFinishOnCompletion;
        mNeedToLockBitmapManager = needToLockBitmapManager;
        mIsEnableSoundEnhance = isEnableSoundEnhance;
    }

    /**
     * Create a video configuration from a parcel.
     *
     * @param in The parcel containing the configuration data.
     */
    private VideoConfig(Parcel in) {
        // The read order must mirror writeToParcel: start int, end int, then the boolean array. No
        // clamping happens here, because the written values already passed through the other
        // constructor.
        mVideoDurationFromStart = in.readInt();
        mVideoDurationFromEnd = in.readInt();
        boolean[] boolArray = new boolean[BOOL_ARRAY_SIZE];
        in.readBooleanArray(boolArray);
        // Slots must match createBoolArray. Swapping any two would silently exchange those flags
        // across the parcel.
        mSetMute = boolArray[0];
        mKeepScreenOn = boolArray[1];
        mUpdateBookmark = boolArray[2];
        mRegisterReceivers = boolArray[3];
        mShouldFinishOnCompletion = boolArray[4];
        mNeedToLockBitmapManager = boolArray[5];
        mIsEnableSoundEnhance = boolArray[6];
    }

    public int getConstraintForEnd() {
        return mVideoDurationFromEnd;
    }

    public int getConstraintForStart() {
        return mVideoDurationFromStart;
    }

    public boolean isMute() {
        return mSetMute;
    }

    public boolean keepScreenOn() {
        return mKeepScreenOn;
    }

    public boolean updateBookmark() {
        return mUpdateBookmark;
    }

    public boolean registerReceivers() {
        return mRegisterReceivers;
    }

    public boolean shouldFinishOnCompletion() {
        return mShouldFinishOnCompletion;
    }

    public boolean needToLockBitmapManager() {
        return mNeedToLockBitmapManager;
    }

    public boolean isEnableSoundEnhance() {
        return mIsEnableSoundEnhance;
    }

    /**
     * VideoConfig builder.
     */
    public static class Builder {
        /**
         * The defaults are no constraint at either end, sound on, and every other behaviour
         * enabled, so build() works with no setter called.
         */
        private int mVideoDurationFromStart = 0;
        private int mVideoDurationFromEnd = 0;
        private boolean mSetMute = false;
        private boolean mKeepScreenOn = true;
        private boolean mUpdateBookmark = true;
        private boolean mRegisterReceivers = true;
        private boolean mShouldFinishOnCompletion = true;
        private boolean mNeedToLockBitmapManager = true;
        private boolean mIsEnableSoundEnhance = true;

        /**
         * Set constraint for start if applicable. (Defaults to 0)
         *
         * @param constraintForStart ms
         * @return VideoConfig.Builder instance
         */
        public Builder setVideoDurationFromStart(int constraintForStart) {
            // Not validated here. A negative value is clamped to 0 when build() runs.
            mVideoDurationFromStart = constraintForStart;
            return this;
        }

        /**
         * Set constraint for end if applicable. (Defaults to 0)
         *
         * @param constraintForEnd ms
         * @return VideoConfig.Builder instance
         */
        public Builder setVideoDurationFromEnd(int constraintForEnd) {
            mVideoDurationFromEnd = constraintForEnd;
            return this;
        }

        /**
         * Set mute. (Defaults to FALSE)
         *
         * @param setMute Should be (un)muted or not
         * @return VideoConfig.Builder instance
         */
        public Builder setMute(boolean setMute) {
            mSetMute = setMute;
            return this;
        }

        /**
         * Set keep screen on during playback. (Defaults to TRUE)
         *
         * @param keepScreenOn Should keep screen on
         * @return VideoConfig.Builder instance
         */
        public Builder setKeepScreenOn(boolean keepScreenOn) {
            mKeepScreenOn = keepScreenOn;
            return this;
        }

        /**
         * Set update bookmark of the video. (Defaults to TRUE)
         *
         * @param updateBookmark Should bookmark be updated
         * @return VideoConfig.Builder instance
         */
        public Builder setUpdateBookmark(boolean updateBookmark) {
            mUpdateBookmark = updateBookmark;
            return this;
        }

        /**
         * Set register broadcast receivers. (Defaults to TRUE)
         *
         * @param registerReceivers Should register broadcast receivers
         * @return VideoConfig.Builder instance
         */
        public Builder setRegisterReceivers(boolean registerReceivers) {
            mRegisterReceivers = registerReceivers;
            return this;
        }

        /**
         * Set should finish when reaching completion. (Defaults to TRUE)
         *
         * @param shouldFinishOnCompletion Should finish on completion
         * @return VideoConfig.Builder instance
         */
        public Builder setShouldFinishOnCompletion(boolean shouldFinishOnCompletion) {
            mShouldFinishOnCompletion = shouldFinishOnCompletion;
            return this;
        }

        /**
         * Set should lock the bitmap manager. (Defaults to TRUE)
         *
         * @param needToLockBitmapManager Should lock bitmap manager
         * @return VideoConfig.Builder instance
         */
        public Builder setNeedToLockBitmapManager(boolean needToLockBitmapManager) {
            mNeedToLockBitmapManager = needToLockBitmapManager;
            return this;
        }

        /**
         * Set is sound enhance enable. (Defaults to TRUE)
         *
         * @param isEnableSoundEnhance Should be enabled or not
         * @return VideoConfig.Builder instance
         */
        public Builder setIsEnableSoundEnhance(boolean isEnableSoundEnhance) {
            mIsEnableSoundEnhance = isEnableSoundEnhance;
            return this;
        }

        /**
         * Construct video configurations to be applied to a media player.
         *
         * @return the configuration for the media player
         */
        public VideoConfig build() {
            // Each call creates a new immutable instance, so the builder can be changed and reused
            // without affecting configs already built.
            return new VideoConfig(mVideoDurationFromStart, mVideoDurationFromEnd, mSetMute,
                    mKeepScreenOn, mUpdateBookmark, mRegisterReceivers, mShouldFinishOnCompletion,
                    mNeedToLockBitmapManager, mIsEnableSoundEnhance);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order or adding a field needs the same change in the parcel constructor,
        // and a new flag also needs BOOL_ARRAY_SIZE raised.
        dest.writeInt(mVideoDurationFromStart);
        dest.writeInt(mVideoDurationFromEnd);
        dest.writeBooleanArray(createBoolArray());
    }
    /**
     * Packs the flags so they travel as one array. Slot i here is read back from slot i in the
     * parcel constructor.
     */
    private boolean[] createBoolArray() {
        boolean[] boolArray = new boolean[BOOL_ARRAY_SIZE];
        boolArray[0] = mSetMute;
        boolArray[1] = mKeepScreenOn;
        boolArray[2] = mUpdateBookmark;
        boolArray[3] = mRegisterReceivers;
        boolArray[4] = mShouldFinishOnCompletion;
        boolArray[5] = mNeedToLockBitmapManager;
        boolArray[6] = mIsEnableSoundEnhance;
        return boolArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VideoConfig> CREATOR = new Parcelable.Creator<VideoConfig>() {
        @Override
        public VideoConfig createFromParcel(Parcel in) {
            return new VideoConfig(in);
        }

        @Override
        public VideoConfig[] newArray(int size) {
            return null;
        }
    };
}
