package com.sonyericsson.album.util;

import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.sonyericsson.album.cancel.AlbumOperationCanceledException;
import com.sonyericsson.album.cancel.CancellationSignalWrapper;

/**
 * Cancellation utilities
 */
public final class CancellationUtil {

    private CancellationUtil() {
    }

    /**
     * Throws if the operation was canceled.
     */
    public static void throwIfCanceled(CancellationSignalWrapper cancellationSignal) throws
            AlbumOperationCanceledException {
        // A null signal means the caller gave no way to cancel, so the call returns without
        // throwing.
        if (cancellationSignal != null) {
            cancellationSignal.throwIfCanceled();
        }
    }

    /**
     * Throws if the operation was canceled.
     *
     * @param cancellationSignal to observe
     * @throws android.os.OperationCanceledException if the operation was canceled.
     */
    public static void throwIfCanceled(CancellationSignal cancellationSignal) throws
            OperationCanceledException {
        // Same null rule as the wrapper overload, but this one throws the platform
        // OperationCanceledException.
        if (cancellationSignal != null) {
            cancellationSignal.throwIfCanceled();
        }
    }
}
