/*
 * Pooled output stream over a native file handle. open closes any earlier handle and opens the
 * file for writing. Each write path funnels into doWrite. close releases the handle and returns
 * the instance to its pool, which reports the close to PicnicIO.
 */
package com.velnenor.picnic.nativeio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A reusable OutputStream for file I/O done natively, potentially pooled.
 *
 */
class NativeIOOutputStream extends OutputStream {
    private final NativeIOStreamPool mOwner;
    private long mFd;
    private String mFileName;

    private final byte[] mByte = new byte[1];

    protected NativeIOOutputStream(NativeIOStreamPool owner) {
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
    public void close() {
        // Only an open stream is recycled, so a second close does nothing, and the pool never
        // receives the instance twice.
        final boolean wasOpen = mFd != 0;
        doClose();
        if (wasOpen) {
            recycle();
        }
    }

    @Override
    public void flush() throws IOException {
        NativeIOWrapper.fflush(mFd);
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int count) throws IOException {
        doWrite(buffer, offset, count);
    }

    @Override
    public void write(final byte[] buffer) throws IOException {
        doWrite(buffer, 0, buffer.length);
    }

    @Override
    public void write(final int oneByte) throws IOException {
        // The cast keeps the low 8 bits: write(0x1FF) writes 0xFF.
        mByte[0] = (byte) oneByte;
        doWrite(mByte, 0, 1);
    }

    @Override
    protected void finalize() throws Throwable {
        // The handle is captured before doClose zeroes it, to learn whether the stream was never
        // closed.
        final long fd = mFd;
        doClose();
        if (fd != 0) {
            PicnicIO.onStreamForgotten(mFileName);
        }
    }

    protected void open(String fileName) throws FileNotFoundException {
        doClose();
        // Cleared before fopen, so a failed open leaves no name, and the pool's failure path then
        // does not decrement the count twice.
        mFileName = null;
        mFd = NativeIOWrapper.fopen(fileName, NativeIO.OPEN_WRITE);
        mFileName = fileName;
    }

    private int doWrite(byte[] buffer, int offset, int count) throws IOException {
        return NativeIOWrapper.fwrite(mFd, buffer, offset, count);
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

}
