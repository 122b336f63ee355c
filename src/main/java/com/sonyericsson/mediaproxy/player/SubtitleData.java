/*
 * Immutable holder for one subtitle sample: the track index, a start and a duration in
 * microseconds, and a private copy of the payload bytes.
 */
package com.sonyericsson.mediaproxy.player;

import java.util.Arrays;

public class SubtitleData {

    private final int mTrackIndex;

    private final long mStartTimeUs;

    private final long mDurationUs;

    private final byte[] mData;

    public SubtitleData(int trackIndex, long startTimeUs, long durationUs, byte[] data,
            int length) {
        // Rejects null data and any length of zero or less.
        if (data == null || (0 >= length)) {
            throw new IllegalArgumentException("SubtitleData must not be null or empty!"); //$NON-NLS-1$
        }
        mTrackIndex = trackIndex;
        mStartTimeUs = startTimeUs;
        mDurationUs = durationUs;
        // Keeps only the first length bytes, so 10 bytes with length 4 keeps 4; a length beyond
        // the array pads with zeros.
        mData = Arrays.copyOf(data, length);
    }

    public int getTrackIndex() {
        return mTrackIndex;
    }

    public long getStartTimeUs() {
        return mStartTimeUs;
    }

    public long getDurationUs() {
        return mDurationUs;
    }

    public byte[] getData() {
        // Returns a fresh copy on each call, so callers cannot change the stored bytes.
        return Arrays.copyOf(mData, mData.length);
    }

}
