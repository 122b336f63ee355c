/*
 * Holds a byte array and a separate length that is stored as given; a null array is rejected, and
 * the bytes are copied both when stored and on every getData call.
 */
package com.sonyericsson.album.video.player.subtitle.timedtext;

import java.util.Arrays;

public final class SubSamplesInfo {
    private final byte[] mData;
    private final int mDataLen;

    public SubSamplesInfo(byte[] data,int dataLen) {
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        mData = Arrays.copyOf(data, data.length);
        mDataLen = dataLen;
    }

    public int getLength() {
        return mDataLen;
    }

    public byte[] getData() {
        return Arrays.copyOf(mData, mData.length);
    }
}
