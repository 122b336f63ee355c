package com.velnenor.picnic.datasource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * General read stream with a lock.
 * <p>
 * ReadLockInputStream closes the provided lock when the stream is closed.
 * </p>
 */
public class ReadLockInputStream extends FilterInputStream {

    private final DataReadLock mLock;
    private final boolean mCloseInputStream;

    /**
     * Initialize the ReadLockInputStream. The wrapped InputStream
     * is not closed by this class.
     *
     * @param lock The lock associated with the input stream.
     * @param wrapped The InputStream being wrapped by the lock.
     */
    public ReadLockInputStream(DataReadLock lock, InputStream wrapped) {
        super(wrapped);
        mLock = lock;
        // The default leaves the wrapped stream open, so its owner must close it separately.
        mCloseInputStream = false;
    }

    /**
     * Initialize the ReadLockInputStream, but with an optional closing of the
     * InputStream passed in.
     *
     * @param lock The lock wrapping the input stream.
     * @param wrapped The input stream being wrapped.
     * @param closeInputStream True to close the input stream when this
     *   one is closed.
     */
    public ReadLockInputStream(DataReadLock lock, InputStream wrapped, boolean closeInputStream) {
        super(wrapped);

        mLock = lock;
        mCloseInputStream = closeInputStream;
    }

    @Override
    public void close() throws IOException {
        // The lock is released first; the finally block still closes the wrapped stream, when
        // requested, even if closing the lock throws.
        try {
            // A null lock is allowed; close() then only closes the wrapped stream, and only if
            // asked to.
            if (mLock != null)
                mLock.close();
        } finally {

            if (mCloseInputStream)
                super.close();
        }
    }
}
