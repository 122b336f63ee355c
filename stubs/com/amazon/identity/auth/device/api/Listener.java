// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): answer of a sign-in call.
package com.amazon.identity.auth.device.api;

/**
 * Receives the answer of a sign-in call.
 *
 * @param <S> the success value
 * @param <E> the error
 */
public interface Listener<S, E> {

    /** @param result the success value */
    void onSuccess(S result);

    /** @param error the error */
    void onError(E error);
}
