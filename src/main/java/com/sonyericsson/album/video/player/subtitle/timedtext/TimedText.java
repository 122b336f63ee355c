package com.sonyericsson.album.video.player.subtitle.timedtext;

import java.util.Arrays;

/**
 * One sample of a timed text track: the document bytes, followed by its images when the sample
 * has sub-samples.
 */
public final class TimedText {
    private final int mFlags;
    private final byte[] mData;
    private final int mCount;

    /**
     * @param flags sample flags
     * @param data sample bytes
     * @param count number of valid bytes in data
     */
    public TimedText(int flags, byte[] data, int count) {
        mFlags = flags;
        mData = data != null ? Arrays.copyOf(data, data.length) : null;
        mCount = count;
    }

    /**
     * @return sample flags
     */
    public int getFlags() {
        return mFlags;
    }

    /**
     * @return a copy of the sample bytes, or null
     */
    public byte[] getData() {
        return mData != null ? Arrays.copyOf(mData, mData.length) : null;
    }

    /**
     * @return number of valid bytes
     */
    public int getCount() {
        return mCount;
    }
}
