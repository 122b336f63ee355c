/*
 * Pooled input stream over a native file handle. open resets the position state, closes any
 * earlier handle, opens the file, and measures its size by seeking to the end. Reads advance
 * mOffset, which available, skip and the mark limit rely on. close releases the handle and hands
 * the instance back to its pool, which reports the close to PicnicIO.
 */
package com.velnenor.picnic.nativeio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reusable InputStream for file I/O done natively, potentially pooled.
 *
 */
class NativeIOInputStream extends InputStream {
    private final NativeIOStreamPool mOwner;
    /**
     * Zero means no open handle; every state check compares against zero.
     */
    private volatile long mFd;
    private final byte[] mByte = new byte[1];
    /**
     * -1 means no valid mark; reset then throws IOException.
     */
    private long mMark = -1;
    private long mOffset;
    private long mSize;
    private String mFileName;

    protected long mMarkLimit;

    protected NativeIOInputStream(NativeIOStreamPool owner) {
        mOwner = owner;
    }

    /**
     * Get the filename of the file, if it's open. Could be null.
     *
     * @return the filename
     */
    public String getFileName() {
        return mFileName;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int available() {
        // Size minus position, clamped to an int: size 10 at offset 4 gives 6.
        return (int) Math.min(Integer.MAX_VALUE, mSize - mOffset);
    }

    @Override
    public void close() {
        if (mFd == 0) {
            throw new RuntimeException("Stream already closed.");
        }
        // The handle is closed first, and mFileName is still set, so the pool can report which
        // file closed.
        doClose();
        recycle();
    }

    @Override
    public int read(final byte[] buffer) throws IOException {
        return doRead(buffer, 0, buffer.length);
    }

    @Override
    public int read() throws IOException {
        // Masking turns a byte of 0xFF into 255 rather than -1, so only end of stream yields -1.
        return doRead(mByte, 0, 1) == 1 ? mByte[0] & 0xFF : -1;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int count) throws IOException {
        return doRead(buffer, offset, count);
    }

    @Override
    public synchronized void reset() throws IOException {
        if (mFd == 0) {
            throw new RuntimeException("No stream available.");
        }
        if (mMark == -1) {
            throw new IOException("Mark has been invalidated.");
        }
        NativeIOWrapper.fseek(mFd, mMark, NativeIO.SEEK_SET);
        mOffset = mMark;
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        // Seeks to an absolute target and asks ftell where it landed; from offset 100, skip(20)
        // lands at 120 and returns 20.
        NativeIOWrapper.fseek(mFd, mOffset + byteCount, NativeIO.SEEK_SET);
        long position = NativeIOWrapper.ftell(mFd);
        long result = position - mOffset;
        mOffset = position;
        if (mMark != -1 && mOffset > mMarkLimit) {
            mMark = -1;
        }
        return result;
    }

    @Override
    public void mark(final int readAheadLimit) {
        if (mFd == 0) {
            throw new RuntimeException("No stream available.");
        }
        try {
            mMark = NativeIOWrapper.ftell(mFd);
            // The limit is absolute: a mark at 50 with limit 10 gives 60, and reading to offset 61
            // drops the mark.
            mMarkLimit = mMark + readAheadLimit;
        } catch (final IOException e) {
            throw new RuntimeException("Not possible to set mark on stream.", e);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // The handle is captured before doClose zeroes it, to tell whether the stream was still
        // open.
        final long fd = mFd;
        doClose();
        if (fd != 0) {
            PicnicIO.onStreamForgotten(mFileName);
        }
    }

    protected void open(String fileName) throws IOException, FileNotFoundException {
        mOffset = 0;
        mSize = 0;
        mMark = -1;
        // The name stays null until the open succeeds, so a failed open leaves no name for the
        // pool to report as closed.
        mFileName = null;

        doClose();
        try {
            mFd = NativeIOWrapper.fopen(fileName, NativeIO.OPEN_READ);
            NativeIOWrapper.fseek(mFd, 0, NativeIO.SEEK_END);
            mSize = NativeIOWrapper.ftell(mFd);
            NativeIOWrapper.fseek(mFd, 0, NativeIO.SEEK_SET);
        } catch (final IOException e) {
            // Releases a handle that opened but could not be measured, so the failed stream holds
            // no file.
            if (mFd != 0) {
                NativeIOWrapper.fclose(mFd);
            }
            mFd = 0;
            throw e;
        }
        mFileName = fileName;
    }

    private void recycle() {
        mOwner.recycle(this);
    }

    private void doClose() {
        if (mFd != 0) {
            NativeIOWrapper.fclose(mFd);
            mFd = 0;
        }
    }

    private int doRead(byte[] buffer, int offset, int count) throws IOException {
        final int result = NativeIOWrapper.fread(mFd, buffer, offset, count);
        mOffset += result;
        if (mMark != -1 && mOffset > mMarkLimit) {
            mMark = -1;
        }
        // Zero bytes read for a non-zero count is reported as -1, end of stream.
        return result == 0 && count != 0 ? -1 : result;
    }
}
