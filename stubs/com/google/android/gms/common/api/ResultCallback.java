// Stand-in for Google Play services (not served by any registry): told of the result of a Play services call.
package com.google.android.gms.common.api;

/**
 * Told of the result of a Play services call.
 *
 * @param <R> the result type
 */
public interface ResultCallback<R extends Result> {
    /** @param result the result */
    void onResult(R result);
}
