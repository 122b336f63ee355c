package com.sonyericsson.album.video.player.subtitle.timedtext;

/**
 * A timed text sample with where it sits in time and the size of the video it belongs to.
 */
public final class TimedTextInfo {
    private final float mFramerate;
    private final int mStartTime;
    private final int mDuration;
    private final int mQueued;
    private final int mWidth;
    private final int mHeight;
    private final TimedText mTimedText;
    private final SubSamplesInfo mSubSamplesInfo;

    /**
     * @param framerate frame rate of the video
     * @param startTime start of the sample in milliseconds
     * @param duration duration of the sample in milliseconds
     * @param queued number of samples queued behind this one
     * @param width video width
     * @param height video height
     * @param timedText the sample, may be null
     * @param subSamplesInfo raw sub-sample information, may be null
     */
    public TimedTextInfo(float framerate, int startTime, int duration, int queued, int width,
            int height, TimedText timedText, SubSamplesInfo subSamplesInfo) {
        mFramerate = framerate;
        mStartTime = startTime;
        mDuration = duration;
        mQueued = queued;
        mWidth = width;
        mHeight = height;
        mTimedText = timedText;
        mSubSamplesInfo = subSamplesInfo;
    }

    /** @return frame rate of the video */
    public float getFramerate() {
        return mFramerate;
    }

    /** @return start of the sample in milliseconds */
    public int getStartTime() {
        return mStartTime;
    }

    /** @return duration of the sample in milliseconds */
    public int getDuration() {
        return mDuration;
    }

    /** @return number of samples queued behind this one */
    public int getQueued() {
        return mQueued;
    }

    /** @return video width */
    public int getWidth() {
        return mWidth;
    }

    /** @return video height */
    public int getHeight() {
        return mHeight;
    }

    /** @return the sample, or null */
    public TimedText getTimedText() {
        return mTimedText;
    }

    /** @return raw sub-sample information, or null */
    public SubSamplesInfo getSubSamplesInfo() {
        return mSubSamplesInfo;
    }
}
