package com.sonyericsson.album.video.player.subtitle.cff;

import com.sonyericsson.album.video.player.subtitle.cff.util.BufferReader;
import com.sonyericsson.album.video.player.subtitle.cff.util.ValueReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <code>MovieHeaderBox</code> (mvhd) holds the time scale of the movie.
 */
public final class MovieHeaderBox {

    /**
     * @return units per second of the movie's times
     */
    public long getTimescale() {
        return mTimescale;
    }

    private MovieHeaderBox(long timescale) {
        mTimescale = timescale;
    }

    /* package */static MovieHeaderBox parse(FileChannel channel, long contentsSize)
            throws IOException {
        final ByteBuffer buf = BufferReader.readBuffer(channel, contentsSize);
        final int version = ValueReader.readUInt8(buf);
        ValueReader.readUInt24(buf); // flags
        if (version == 1) {
            ValueReader.readUInt64(buf); // creation time
            ValueReader.readUInt64(buf); // modification time
        } else {
            ValueReader.readUInt32(buf); // creation time
            ValueReader.readUInt32(buf); // modification time
        }
        return new MovieHeaderBox(ValueReader.readUInt32(buf));
    }

    private final long mTimescale;
}
