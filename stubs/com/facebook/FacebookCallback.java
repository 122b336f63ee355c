// Stand-in for the Facebook SDK sign-in (com.facebook, not served by any registry). There is no
// Facebook app or web dialog here: a login succeeds only with the session token already set through
// AccessToken.setCurrentAccessToken (as the SDK keeps it after an earlier login), else it reports an
// error, as an unavailable sign-in service would.
package com.facebook;

/**
 * Told how an SDK operation ended.
 *
 * @param <RESULT> the result type
 */
public interface FacebookCallback<RESULT> {

    /**
     * @param result the result
     */
    void onSuccess(RESULT result);

    /** The user cancelled. */
    void onCancel();

    /**
     * @param error the failure
     */
    void onError(FacebookException error);
}
