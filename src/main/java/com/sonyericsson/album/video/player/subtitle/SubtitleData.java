package com.sonyericsson.album.video.player.subtitle;

/**
 * A data for subtitle handling.
 */
public class SubtitleData {
    /**
     * Default frame rate.
     */
    public static final float DEFAULT_FRAMERATE = 29.97f;

    /**
     * Subtitle type.
     */
    public enum Type {
        TIMED_TEXT,
        SUBTITLE_IMAGE
    }

    /**
     * All fields are fixed at build time except the force-display flag.
     */
    private final Type mDataType;
    private final int mStartTime;
    private final int mDuration;
    private final int mWidth;
    private final int mHeight;
    private final TimedTextData mTimedTextData;
    private final SubtitleImageData mSubtitleImageData;

    /**
     * This is the only mutable state. It can be changed after build and tells rendering to ignore
     * the closed-caption setting.
     */
    private boolean mIsForceDisplay;

    /**
     * Builder for {@link SubtitleData}.
     */
    public static class Builder {
        /**
         * Times, size and type are fixed when the builder is created. Both payloads are optional
         * and may remain null, and build does not check that a payload matches the type.
         */
        private final Type mDataType;
        private final int mStartTime;
        private final int mDuration;
        private final int mWidth;
        private final int mHeight;
        private TimedTextData mTimedTextData;
        private SubtitleImageData mSubtitleImageData;

        public Builder(int startTime, int duration, int width, int height, Type dataType) {
            mStartTime = startTime;
            mDuration = duration;
            mWidth = width;
            mHeight = height;
            mDataType = dataType;
        }

        /**
         * Add TimedText data.
         *
         * @param timedTextData {@link TimedTextData}
         * @return {@link Builder}
         */
        public Builder setTimedTextData(TimedTextData timedTextData) {
            mTimedTextData = timedTextData;
            return this;
        }

        /**
         * Add subtitle data.
         *
         * @param subtitleImageData {@link SubtitleImageData}
         * @return {@link Builder}
         */
        public Builder setSubtitleImageData(SubtitleImageData subtitleImageData) {
            mSubtitleImageData = subtitleImageData;
            return this;
        }

        /**
         * Builds and returns subtitle data with values read in from
         * builder.
         *
         * @return {@link SubtitleData}
         */
        public SubtitleData build() {
            return new SubtitleData(this);
        }
    }

    private SubtitleData(Builder builder) {
        mStartTime = builder.mStartTime;
        mDuration = builder.mDuration;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        mTimedTextData = builder.mTimedTextData;
        mSubtitleImageData = builder.mSubtitleImageData;
        mDataType = builder.mDataType;
    }

    /**
     * Returns start time in milliseconds.
     *
     * @return the start time.
     */
    public int getStartTime() {
        return mStartTime;
    }

    /**
     * Returns duration in milliseconds.
     *
     * @return the duration.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Returns end time in milliseconds. If start time and duration are not set correctly, return
     * -1.
     *
     * @return the end time.
     */
    public int getEndTime() {
        // A negative start or a non-positive duration yields -1. SubtitleHandler.clear(int) treats
        // that as out of range and clears. Example: start 1000 with duration 2500 gives 3500.
        if (mStartTime < 0 || mDuration <= 0) {
            return -1;
        }
        return mStartTime + mDuration;
    }

    /**
     * Returns width in pixels.
     *
     * @return the width.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Returns height in pixels.
     *
     * @return the height.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns {@link TimedTextData}.
     *
     * @return the TimedTextData.
     */
    public TimedTextData getTimedTextData() {
        return mTimedTextData;
    }

    /**
     * Returns {@link SubtitleImageData}.
     *
     * @return the SubtitleImageData.
     */
    public SubtitleImageData getSubtitleImageData() {
        return mSubtitleImageData;
    }

    /**
     * Returns subtitle type.
     *
     * @return the subtitle type
     */
    public Type getDataType() {
        return mDataType;
    }

    /**
     * Returns force display flag.
     *
     * @return true if rendering should ignore closed caption setting.
     */
    public boolean isForceDisplay() {
        return mIsForceDisplay;
    }

    /**
     * Set force display flag.
     *
     * @param forceDisplay true if rendering should ignore closed caption.
     */
    public void setForceDisplay(boolean forceDisplay) {
        mIsForceDisplay = forceDisplay;
    }
}
