package com.sonyericsson.album.video.player.subtitle.cff;

import com.sonyericsson.album.video.player.subtitle.cff.util.BufferReader;
import com.sonyericsson.album.video.player.subtitle.cff.util.ValueReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <code>TrackHeaderBox</code> (tkhd) holds the presentation size of a track.
 */
public final class TrackHeaderBox {

    /**
     * @return width in pixels (16.16 fixed point turned into a number)
     */
    public double getWidth() {
        return mWidth;
    }

    /**
     * @return height in pixels (16.16 fixed point turned into a number)
     */
    public double getHeight() {
        return mHeight;
    }

    private TrackHeaderBox(double width, double height) {
        mWidth = width;
        mHeight = height;
    }

    /* package */static TrackHeaderBox parse(FileChannel channel, long contentsSize)
            throws IOException {
        final ByteBuffer buf = BufferReader.readBuffer(channel, contentsSize);
        final int version = ValueReader.readUInt8(buf);
        ValueReader.readUInt24(buf); // flags
        // creation time, modification time, track id, reserved, duration
        final int skipped = version == 1 ? 8 + 8 + 4 + 4 + 8 : 4 + 4 + 4 + 4 + 4;
        // reserved(8), layer(2), alternate group(2), volume(2), reserved(2), matrix(36)
        buf.position(buf.position() + skipped + 8 + 2 + 2 + 2 + 2 + 36);
        final double width = ValueReader.readUInt32(buf) / 65536.0;
        final double height = ValueReader.readUInt32(buf) / 65536.0;
        return new TrackHeaderBox(width, height);
    }

    private final double mWidth;
    private final double mHeight;
}
