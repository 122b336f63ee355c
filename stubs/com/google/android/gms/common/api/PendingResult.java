// Stand-in for Google Play services (not served by any registry): the result of a Play services call, to wait for or
// to be called back with. Without Play services every result is already there.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of a Play services call.
 *
 * @param <R> the result type
 */
public class PendingResult<R extends Result> {
    private final R mResult;

    /** @param result the result of the call */
    public PendingResult(R result) {
        mResult = result;
    }

    /** @return the result */
    public R await() {
        return mResult;
    }

    /** @param callback told of the result on the main thread */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }

    /**
     * @param callback told of the result on the main thread
     * @param time the longest wait; the result is already there, so it is never reached
     * @param unit the unit of time
     */
    public void setResultCallback(ResultCallback<? super R> callback, long time,
            java.util.concurrent.TimeUnit unit) {
        setResultCallback(callback);
    }
}
