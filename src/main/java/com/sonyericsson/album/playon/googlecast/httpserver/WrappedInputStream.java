/*
 * Passes every InputStream call straight to a wrapped stream, and logs the control calls (close,
 * mark, markSupported, available, reset and skip) together with their arguments and results. Reads
 * are passed on without logging.
 */
package com.sonyericsson.album.playon.googlecast.httpserver;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper that logs calls to the wrapped stream.
 */
public class WrappedInputStream extends InputStream {

    private static final boolean VERBOSE = false;

    private final InputStream inputStream;

    /**
     * Tag built from this instance's identity hash in hex, so log lines from several wrappers open
     * at the same time can be told apart.
     */
    private final String SUBTAG = WrappedInputStream.class.getSimpleName() + "[" + Integer.toHexString(hashCode()) + "] ";

    /**
     * Creates a new WrappedInputStream.
     *
     * @param is InputStream
     */
    public WrappedInputStream(InputStream is) {
        this.inputStream = is;
    }

    /**
     * Single-byte and buffer reads delegate with no logging.
     */
    @Override
    public int read() throws IOException {
        return inputStream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return inputStream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        return inputStream.read(buffer, byteOffset, byteCount);
    }

    @Override
    public void close() throws IOException {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "close");
        inputStream.close();
    }

    @Override
    public void mark(int readlimit) {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "mark: readlimit=" + readlimit);
        inputStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        boolean ret = inputStream.markSupported();
        Logger.d(LogCat.PLAY_ON, SUBTAG + "markSupported: ret=" + ret);
        return ret;
    }

    @Override
    public int available() throws IOException {
        // The wrapped value is returned unchanged; HttpTask uses it as the content length before
        // and after a range skip.
        int ret = inputStream.available();
        Logger.d(LogCat.PLAY_ON, SUBTAG + "available: ret=" + ret);
        return ret;
    }

    @Override
    public synchronized void reset() throws IOException {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "reset");
        inputStream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // The wrapped skip may move fewer bytes than asked for; the real count is logged and
        // returned so callers can compare it with the request.
        long ret = inputStream.skip(byteCount);
        Logger.d(LogCat.PLAY_ON, SUBTAG + "skip: byteCount=" + byteCount +
                ", ret=" + ret);
        return ret;
    }

}
