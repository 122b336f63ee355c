/*
 * Serves pooled native input and output streams and counts each open file with PicnicIO. Each open
 * marks the file as in use, takes an instance from the matching pool and opens the file on it. On
 * failure the count is undone and the instance goes back to its pool. Closing a stream calls
 * recycle here, which returns the instance to its pool and reports the close using the name the
 * stream still holds.
 */
package com.velnenor.picnic.nativeio;

import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.ObjectPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reusable object pool for InputStream and OutputStream objects acting as
 * abstraction for file I/O using the native interface.
 *
 */
class NativeIOStreamPool implements IOStreamSource {
    /**
     * Limit passed to each of the two pools.
     */
    private static final int MAX_STREAMS_IN_POOL = 25;

    private final ObjectPool<NativeIOOutputStream> mOutputStreamPool =
            new AmountLimitedObjectPool<NativeIOOutputStream>(
                    new ObjectPool.Factory<NativeIOOutputStream>() {
                        @Override
                        public NativeIOOutputStream create() {
                            // The pool passes itself as the owner, so the stream's close returns
                            // it here.
                            return new NativeIOOutputStream(NativeIOStreamPool.this);
                        }
                    }, MAX_STREAMS_IN_POOL);
    private final ObjectPool<NativeIOInputStream> mInputStreamPool =
            new AmountLimitedObjectPool<NativeIOInputStream>(
                    new ObjectPool.Factory<NativeIOInputStream>() {
                        @Override
                        public NativeIOInputStream create() {
                            return new NativeIOInputStream(NativeIOStreamPool.this);
                        }
                    }, MAX_STREAMS_IN_POOL);

    @Override
    public InputStream openRead(final String fileName) throws IOException {
        // The file is counted before opening; each failure path below undoes it exactly once.
        PicnicIO.onOpenFile(fileName);
        NativeIOInputStream fileInputStream = mInputStreamPool.get();
        try {
            fileInputStream.open(fileName);
        } catch (final IOException ex) {
            PicnicIO.onCloseFile(fileName);
            // After a failed open the stream's name is null, so recycle returns the instance
            // without decrementing the count again.
            recycle(fileInputStream);
            throw ex;
        }
        return fileInputStream;
    }

    @Override
    public OutputStream openWrite(final String fileName) throws IOException {
        PicnicIO.onOpenFile(fileName);
        NativeIOOutputStream fileOutputStream = mOutputStreamPool.get();
        try {
            fileOutputStream.open(fileName);
        } catch (final IOException ex) {
            PicnicIO.onCloseFile(fileName);
            recycle(fileOutputStream);
            throw ex;
        }

        return fileOutputStream;
    }

    void recycle(NativeIOInputStream stream) {
        // The name is read before the instance goes back to the pool, where another open may
        // replace it.
        final String fileName = stream.getFileName();
        mInputStreamPool.recycle(stream);

        if (fileName != null) {
            PicnicIO.onCloseFile(fileName);
        }
    }

    void recycle(NativeIOOutputStream stream) {
        final String fileName = stream.getFileName();
        mOutputStreamPool.recycle(stream);

        if (fileName != null) {
            PicnicIO.onCloseFile(fileName);
        }
    }


}
