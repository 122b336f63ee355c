package com.velnenor.picnic.util;

import android.annotation.SuppressLint;
import android.os.CancellationSignal;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;

/**
 * Cancellation signal controller for canceling long-running requests.
 */
public class Cancellation {
    /**
     * Thread that cancel() interrupts; set by setInterruptThread and cleared by
     * clearInterruptThread or reset.
     */
    private Thread mInterruptThread;

    private boolean mIsCancelled = false;

    private CancellationSignal mWrapped;

    public Cancellation() {
    }

    /**
     * Wraps a {@link android.os.CancellationSignal}
     * @param signal CancellationSignal to wrap
     */
    public Cancellation(CancellationSignal signal) {
        mWrapped = signal;
    }

    /**
     * Cancels this signal.
     */
    public synchronized void cancel() {
        // The flag is set under the lock before the interrupt, so the interrupted thread sees
        // isCancelled() as true.
        mIsCancelled = true;
        if (mInterruptThread != null) {
            mInterruptThread.interrupt();
        }
    }

    /**
     * Returns true if {@link #cancel} have been called or the wrapped {@link android.os.CancellationSignal} has
     * been canceled.
     * @return <code>true</code> if signal is canceled
     */
    @SuppressLint("NewApi")
    public synchronized boolean isCancelled() {
        boolean isCancelled = false;
        if (mWrapped != null) {
            isCancelled = mWrapped.isCanceled();
        }
        return mIsCancelled || isCancelled;
    }

    /**
     * Throws an {@link com.velnenor.picnic.PicnicException} if the signal is canceled
     * @throws com.velnenor.picnic.PicnicException if signal is canceled
     */
    @SuppressLint("NewApi")
    public synchronized void throwIfCancelled() throws PicnicException {
        // Cancellation from either source raises PicnicException with SHUTDOWN_PENDING.
        if (isCancelled()) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING, "Operation canceled."));
        } else if (mWrapped != null) {
            mWrapped.throwIfCanceled();
        }
    }

    /**
     * The wrapped signal is dropped as well, so a reused instance stops following an earlier
     * CancellationSignal.
     */
    public synchronized void reset() {
        mIsCancelled = false;
        mInterruptThread = null;
        mWrapped = null;
    }

    public synchronized void setInterruptThread() {
        // Clearing first keeps an interrupt left over from earlier work from looking like a cancel
        // of this work.
        mInterruptThread = Thread.currentThread();
        // Make sure we reset the interrupt status
        Thread.interrupted();
    }

    /**
     * Call when the blocking work ends, so a later cancel doesn't interrupt the thread during
     * unrelated work.
     */
    public synchronized void clearInterruptThread() {
        mInterruptThread = null;
    }
}
