/*
 * Records where an mdat payload lies in the file, as offset and size, and reads those bytes on
 * demand from a given channel.
 */
package com.sonyericsson.album.video.player.subtitle.cff;

import com.sonyericsson.album.video.player.subtitle.cff.util.BufferReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <code>MediaDataBox</code> is used to hold raw data (eg. subtitle).
 */
final class MediaDataBox {

    private MediaDataBox(long offset, long size) {
        mOffset = offset;
        mSize = size;
    }

    long getOffset() {
        return mOffset;
    }

    long getSize() {
        return mSize;
    }

    ByteBuffer getData(FileChannel channel) throws IOException {
        // Rejects negative values and any range running past the current end of the file before
        // reading.
        if (mOffset < 0 || mSize < 0 || mSize > channel.size() - mOffset) {
            throw new IOException("Data size exceeds file size!");
        }
        // This moves the shared channel's position; other readers must not rely on where it was
        // before.
        channel.position(mOffset);
        return BufferReader.readBuffer(channel, mSize);
    }

    static MediaDataBox parse(FileChannel channel, long size) throws IOException {
        // Expects the channel just past the box header, so the offset is the payload start; the
        // channel is not advanced here.
        return new MediaDataBox(/* offset = */channel.position(), size);
    }

    private final long mOffset;
    private final long mSize;
}
