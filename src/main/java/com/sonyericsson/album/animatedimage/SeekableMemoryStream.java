/*
 * Wraps a byte array as an InputStream that can report and jump to an absolute offset. Every read
 * goes through the three-argument read, so the position counter stays in step with the underlying
 * ByteArrayInputStream. Seeking rewinds to the start and then skips forward.
 */
package com.sonyericsson.album.animatedimage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SeekableMemoryStream extends InputStream implements SeekableInputStream {

    private final ByteArrayInputStream mData;
    private final int mFileLength;
    private long mFilePos;
    private final byte[] mOneByte = new byte[1];

    public SeekableMemoryStream(byte[] data) {
        mData = new ByteArrayInputStream(data);
        // Marks offset 0, so the reset in moveTo always returns to the start of the array.
        mData.mark(data.length);
        mFilePos = 0;
        mFileLength = data.length;
    }

    @Override
    public int read() throws IOException {
        if (read(mOneByte, 0, 1) == 1) {
            // Masked to 0-255, so a byte of 0xFF returns 255 and is not mistaken for -1, which
            // means end of stream.
            return mOneByte[0] & 0xFF;
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int bytesRead = mData.read(buffer, byteOffset, byteCount);
        // At end of stream the read returns -1, and that must not be added to the position.
        if (bytesRead > 0) {
            mFilePos += bytesRead;
        }
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        mData.close();
    }

    @Override
    public long getFilePointer() throws IOException {
        return mFilePos;
    }

    @Override
    public void seek(long newPos) throws IOException {
        mFilePos = newPos;
        moveTo(newPos);
    }

    private void moveTo(long bytesFromStart) throws IOException {
        // Rewinding to the mark at 0 turns the relative skip into an absolute seek, and re-marking
        // keeps 0 as the mark. Seeking past the end throws: offset 120 on a 100-byte array skips
        // only 100.
        mData.reset();
        mData.mark(mFileLength);

        long bytesSkipped = mData.skip(bytesFromStart);
        if (bytesSkipped != bytesFromStart) {
            throw new IOException("Could not seek to offset " + bytesFromStart);
        }
    }

    @Override
    public InputStream getInputStream() {
        return this;
    }

}
