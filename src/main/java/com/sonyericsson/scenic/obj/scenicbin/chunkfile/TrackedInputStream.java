/*
 * Wraps another stream and counts each byte it returns or skips, so callers can compare position()
 * with expected offsets. Reading can also be capped at an absolute position set through setLimit.
 * At the limit, single-byte and offset reads throw EOFException, the whole-array read returns -1,
 * and skip stops short. mark and reset save and restore the count along with the wrapped stream.
 */
package com.sonyericsson.scenic.obj.scenicbin.chunkfile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A tracked input stream keeps track of the current position while reading.
 */
public class TrackedInputStream extends InputStream {
    private int mPos = 0;
    private int mMark = -1;
    /**
     * This is an absolute position compared with mPos, not a remaining count. A value of -1 means
     * no limit.
     */
    private int mLimit = -1;
    private InputStream mInputStream;

    public TrackedInputStream(InputStream stream) {
        mInputStream = stream;
    }

    public int position() {
        return mPos;
    }

    /**
     * Sets the last readable byte.
     *
     * @param limit The position that should be the last readable position
     *            before the end of file. Use -1 to reset the limit.
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    @Override
    public int read() throws IOException {
        // With limit 100 and mPos 100, the next byte would be the 101st, so reading stops.
        if (mPos + 1 > mLimit && mLimit != -1) {
            throw new EOFException("Limit reached.");
        }
        int value = mInputStream.read();
        // At end of stream the read yields -1, and the count does not advance.
        if (value != -1) {
            ++mPos;
        }
        return value;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int bytesRead;
        if (mLimit != -1) {
            int availableTobeRead = mLimit - mPos;
            if (availableTobeRead == 0 && buffer.length > 0) {
                return -1;
            }
            // The read is clamped to what remains: with limit 100, mPos 96 and a 10-byte buffer,
            // at most 4 bytes are read.
            bytesRead = mInputStream.read(buffer, 0, Math.min(availableTobeRead, buffer.length));
        } else {
            bytesRead = mInputStream.read(buffer);
        }
        if (bytesRead > 0) {
            mPos += bytesRead;
        }
        return bytesRead;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int bytesRead;
        if (mLimit != -1) {
            int availableTobeRead = mLimit - mPos;
            // Unlike the whole-array read, this throws even when byteCount is zero.
            if (availableTobeRead == 0) {
                throw new EOFException("Limit reached.");
            }
            bytesRead = mInputStream.read(buffer, byteOffset, Math.min(availableTobeRead,
                    byteCount));
        } else {
            bytesRead = mInputStream.read(buffer, byteOffset, byteCount);
        }
        // Only positive counts move the position, so a -1 at end of stream cannot lower it.
        if (bytesRead > 0) {
            mPos += bytesRead;
        }
        return bytesRead;
    }

    @Override
    public int available() throws IOException {
        return mInputStream.available();
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }

    @Override
    public void mark(int readlimit) {
        mMark = mPos;
        mInputStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return mInputStream.markSupported();
    }

    @Override
    public void reset() throws IOException {
        mInputStream.reset();
        mPos = mMark;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if (mLimit != -1) {
            // Skips are clamped like reads, and the position grows by however much the wrapped
            // stream actually skipped.
            byteCount = Math.min(byteCount, mLimit - mPos);
        }
        long res = mInputStream.skip(byteCount);
        mPos += res;
        return res;
    }
}
