package com.sonyericsson.album.io;

/**
 * Carries callbacks and signals for an I/O operation.
 * <br>
 * Mostly used to signal between threads.
 *
 */
public class OperatorSignal {
    private final OnCancelListener mOnCancelListener;
    private boolean mCancelled;
    private boolean mCancelling;

    /**
     * Initiates an OperatorSignal object.
     *
     * @param onCancelListener The listener for cancellation of the operation.
     */
    public OperatorSignal(final OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

    public void cancel() {
        final OnCancelListener listener;
        synchronized (this) {
            // Once a cancel has started, later calls do nothing and the listener is not called
            // again.
            if (mCancelled) {
                return;
            }

            mCancelling = true;
            mCancelled = true;

            listener = mOnCancelListener;
        }

        // The listener is called outside the lock.
        try {
            if (listener != null) {
                listener.onCancel();
            }
        } finally {
            // Runs in finally, so the signal counts as cancelled even if the listener throws.
            synchronized (this) {
                mCancelling = false;
                mCancelled = true;
            }
        }
    }

    public boolean isCancelled() {
        synchronized (this) {
            return mCancelled;
        }
    }

    private boolean isCancelling() {
        synchronized (this) {
            return mCancelling;
        }
    }

    /**
     * Listener for I/O operations cancellation.
     */
    public interface OnCancelListener {

        /**
         * Called when the I/O operation is cancelled.
         */
        void onCancel();
    }
}
