/*
 * Tracks how many frames have been fed into and drained out of an encoder against a total. Setters
 * are package-private and chain; getters and the rate are public.
 */
package com.sonyericsson.album.burst.video;

public class EncodeProgress {
    private int mTotalFrameCount;
    private int mInputFrameCount;
    private int mOutputFrameCount;

    EncodeProgress setTotalFrameCount(int totalInputFrameCount) {
        mTotalFrameCount = totalInputFrameCount;
        return this;
    }

    EncodeProgress setInputFrameCount(int inputFrameCount) {
        mInputFrameCount = inputFrameCount;
        return this;
    }

    EncodeProgress setOutputFrameCount(int outputFrameCount) {
        mOutputFrameCount = outputFrameCount;
        return this;
    }

    public int getTotalFrameCount() {
        return mTotalFrameCount;
    }

    public int getInputFrameCount() {
        return mInputFrameCount;
    }

    public int getOutputFrameCount() {
        return mOutputFrameCount;
    }

    /**
     * Every frame counts twice, once in and once out. With a total of 10, 10 input and 5 output
     * give 15 / 20 * 100 = 75.
     */
    public float getProgressRate() {
        int totalCount = mTotalFrameCount * 2;
        int currentCount = mInputFrameCount + mOutputFrameCount;
        return currentCount / (float)totalCount * 100;
    }

    public boolean hasProcessedFrame() {
        return (mInputFrameCount + mOutputFrameCount) > 0;
    }

    @Override
    public String toString() {
        return "TOTAL [" + mTotalFrameCount + "] INPUT(" + mInputFrameCount + "), OUTPUT("
                + mOutputFrameCount + ")";
    }
}
