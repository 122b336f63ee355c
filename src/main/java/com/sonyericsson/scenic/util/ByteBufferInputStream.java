/*
 * Exposes a ByteBuffer as an InputStream, consuming bytes from the buffer's current position and
 * advancing it. Closing drops the buffer reference, so later reads and skips throw and available
 * reports zero.
 */
package com.sonyericsson.scenic.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A simple wrapper between a nio ByteBuffer and a java InputStream.
 */
public class ByteBufferInputStream extends InputStream {

    private ByteBuffer mBB;

    /**
     * Constructor.
     *
     * @param bb the input buffer.
     */
    public ByteBufferInputStream(ByteBuffer bb) {
        mBB = bb;
    }

    @Override
    public int read() throws IOException {
        if (mBB == null) {
            throw new IOException("Stream is closed.");
        }
        if (mBB.remaining() >= 1) {
            // The mask maps a signed byte to 0..255, so a stored 0xFF returns 255 rather than -1,
            // which would signal end of stream.
            return mBB.get() & 0xFF;
        }
        return -1;
    }

    @Override
    public int read(byte buffer[], int offset, int byteCount) throws IOException {
        if (mBB == null) {
            throw new IOException("Stream is closed.");
        }
        // A zero-length request returns 0 even when the buffer is exhausted; only a positive
        // request reports end of stream.
        if (byteCount > 0 && mBB.remaining() == 0) {
            return -1;
        }
        byteCount = Math.min(byteCount, mBB.remaining());
        mBB.get(buffer, offset, byteCount);
        return byteCount;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if (mBB == null) {
            throw new IOException("Stream is closed.");
        }
        // Clamped to what remains, so the position never passes the limit: skip(10) with 4 bytes
        // left advances 4 and returns 4.
        int count = (int)Math.min(byteCount, mBB.remaining());
        ((Buffer) mBB).position(mBB.position() + count);
        return count;
    }

    @Override
    public int available() {
        if (mBB == null) {
            return 0;
        }
        return mBB.remaining();
    }

    @Override
    public void close() {
        mBB = null;
    }
}
