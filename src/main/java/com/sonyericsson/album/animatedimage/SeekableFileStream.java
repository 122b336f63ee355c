/*
 * Adapts a RandomAccessFile to InputStream reads while also exposing its file pointer and seek, so
 * a reader can jump to an absolute offset and then stream from there. Reads, skips and seeks all
 * move the one pointer of the wrapped file, and closing the stream closes the file.
 */
package com.sonyericsson.album.animatedimage;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads an animation file in place, jumping to the offset of each frame.
 */
public class SeekableFileStream extends InputStream implements SeekableInputStream {

    private final RandomAccessFile mFile;

    /**
     * Creates the stream. Closing it closes the file.
     *
     * @param file the open file.
     */
    public SeekableFileStream(RandomAccessFile file) {
        mFile = file;
    }

    @Override
    public int read() throws IOException {
        return mFile.read();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return mFile.read(buffer, byteOffset, byteCount);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Counts of zero or less skip nothing, so the pointer never moves backward.
        if (byteCount <= 0) {
            return 0;
        }
        long position = mFile.getFilePointer();
        // Clamped to the file length so the skip stops at the end: pointer 90 in a 100-byte file
        // with a skip of 30 gives target 100 and returns 10.
        long target = Math.min(position + byteCount, mFile.length());
        mFile.seek(target);
        return target - position;
    }

    @Override
    public int available() throws IOException {
        // Remaining bytes, capped because the result is an int.
        return (int) Math.min(Integer.MAX_VALUE, mFile.length() - mFile.getFilePointer());
    }

    @Override
    public void close() throws IOException {
        mFile.close();
    }

    @Override
    public long getFilePointer() throws IOException {
        return mFile.getFilePointer();
    }

    @Override
    public void seek(long newPos) throws IOException {
        mFile.seek(newPos);
    }

    @Override
    public InputStream getInputStream() {
        return this;
    }
}
