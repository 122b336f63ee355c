package com.sonyericsson.album.video.player.subtitle.cff.util;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads whole blocks of a CFF file into heap buffers.
 */
public final class BufferReader {

    /**
     * Reads size bytes from the channel's position and advances it.
     *
     * @param channel channel of the file
     * @param size number of bytes
     * @return a heap buffer positioned at its start, holding exactly size bytes
     * @throws EOFException when the file ends before size bytes are read
     * @throws IOException when reading fails
     */
    public static ByteBuffer readBuffer(FileChannel channel, long size) throws IOException {
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new IOException("Illegal buffer size: " + size);
        }
        ByteBuffer buf = ByteBuffer.allocate((int)size);
        while (buf.hasRemaining()) {
            if (channel.read(buf) < 0) {
                throw new EOFException("End of file after " + buf.position() + " of " + size
                        + " bytes");
            }
        }
        buf.flip();
        return buf;
    }

    private BufferReader() {
    }
}
