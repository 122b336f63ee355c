/*
 * Reads the contents of a tfdt box in one buffer, so the channel ends just past the box. The
 * version byte picks the width of the decode time: 64 bits for version 1 and 32 bits otherwise.
 * For example, version 0 followed by flags and the bytes 00 00 03 E8 yields 1000.
 */
package com.sonyericsson.album.video.player.subtitle.cff;

import com.sonyericsson.album.video.player.subtitle.cff.util.BufferReader;
import com.sonyericsson.album.video.player.subtitle.cff.util.ValueReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <code>TrackFragmentBaseMediaDecodeTimeBox</code> (tfdt) holds the decode time of a fragment's
 * first sample.
 */
public final class TrackFragmentBaseMediaDecodeTimeBox {

    /**
     * @return decode time in units of the movie's time scale
     */
    public long getBaseMediaDecodeTime() {
        return mBaseMediaDecodeTime;
    }

    private TrackFragmentBaseMediaDecodeTimeBox(long baseMediaDecodeTime) {
        mBaseMediaDecodeTime = baseMediaDecodeTime;
    }

    /* package */static TrackFragmentBaseMediaDecodeTimeBox parse(FileChannel channel,
            long contentsSize) throws IOException {
        final ByteBuffer buf = BufferReader.readBuffer(channel, contentsSize);
        final int version = ValueReader.readUInt8(buf);
        ValueReader.readUInt24(buf); // flags
        final long time = version == 1 ? ValueReader.readUInt64(buf) : ValueReader.readUInt32(buf);
        return new TrackFragmentBaseMediaDecodeTimeBox(time);
    }

    private final long mBaseMediaDecodeTime;
}
