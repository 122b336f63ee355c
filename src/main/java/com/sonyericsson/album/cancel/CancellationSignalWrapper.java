package com.sonyericsson.album.cancel;

import android.os.Build;
import android.os.CancellationSignal;

/**
 * Utility for giving abort signals. This class wraps a CancellationSignal to
 * avoid accessing it on an old platform.
 */
public class CancellationSignalWrapper {

    /**
     * This is null below API 16. Every access is behind the same version check, so it is never
     * dereferenced there.
     */
    private final CancellationSignal mCancellationSignal;

    /**
     * Constructs a new CancellationSignalWrapper.
     */
    public CancellationSignalWrapper() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mCancellationSignal = new CancellationSignal();
        } else {
            mCancellationSignal = null;
        }
    }

    /**
     * On API 16 and later, the value must be non-null, because cancel() and isCanceled() use it
     * without a null check.
     */
    private CancellationSignalWrapper(CancellationSignal cancellationSignal) {
        mCancellationSignal = cancellationSignal;
    }

    /**
     * Creates a wrapper of the provided object. This method is safe to call on all platforms.
     *
     * @param cancellationSignal The object to be wrapped.
     * @return A CancellationSignalWrapper that wraps the provided object.
     */
    public static CancellationSignalWrapper wrap(CancellationSignal cancellationSignal) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return new CancellationSignalWrapper(cancellationSignal);
        } else {
            // Below API 16 the argument is dropped.
            return new CancellationSignalWrapper(null);
        }
    }

    /**
     * Signals that the operation has been canceled.
     */
    public void cancel() {
        // This is a no-op below API 16, so isCanceled() stays false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mCancellationSignal.cancel();
        }
    }

    /**
     * Checks whether the operation has been canceled. Note that this returns false on old platform.
     *
     * @return Returns true if the operation has been canceled.
     */
    public boolean isCanceled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return mCancellationSignal.isCanceled();
        } else {
            return false;
        }
    }

    /**
     * Checks whether the operation has been canceled and throws an {@link AlbumOperationCanceledException}
     * in that case.
     */
    public void throwIfCanceled() {
        // This never throws below API 16.
        if (isCanceled()) {
            throw new AlbumOperationCanceledException();
        }
    }

    /**
     * Returns the wrapped object.
     *
     * Should only be called from classes that access APIs, otherwise the JVM might try to class
     * load this method.
     *
     * @return The CancellationSignal for this wrapper.
     */
    public CancellationSignal getCancellationSignal() {
        // Returns null below API 16.
        return mCancellationSignal;
    }
}
