package com.velnenor.picnic.imageio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream that can be pointed at a new underlying stream with
 * {@link #init(InputStream)} and reused, so the buffer is allocated only once per instance.
 * {@link #recycle()} lets go of the underlying stream without closing it; {@link #close()} closes
 * the underlying stream and keeps the buffer for the next use.
 */
class ReusableBufferedInputStream extends BufferedInputStream {

    private static final int BUFFER_SIZE = 65536;

    /**
     * Creates a stream that reads nothing until {@link #init(InputStream)} is called.
     */
    public ReusableBufferedInputStream() {
        super(null, BUFFER_SIZE);
    }

    /**
     * Starts reading from the given stream, discarding any buffered data and mark.
     *
     * @param source the stream to read from.
     */
    public synchronized void init(InputStream source) {
        in = source;
        clearBuffer();
    }

    /**
     * Lets go of the underlying stream without closing it, so the caller keeps ownership of it.
     */
    public synchronized void recycle() {
        in = null;
        clearBuffer();
    }

    @Override
    public void close() throws IOException {
        InputStream source;
        synchronized (this) {
            source = in;
            in = null;
            clearBuffer();
        }
        if (source != null) {
            source.close();
        }
    }

    private void clearBuffer() {
        if (buf == null || buf.length != BUFFER_SIZE) {
            buf = new byte[BUFFER_SIZE];
        }
        count = 0;
        pos = 0;
        markpos = -1;
        marklimit = 0;
    }
}
