// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): answer of a sign-in.
package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

/**
 * Receives the answer of a sign-in.
 */
public interface AlbumAmazonAuthorizationListener {

    /** @param response the sign-in's values */
    void onSuccess(Bundle response);

    /** @param error why the sign-in failed */
    void onError(AuthError error);

    /** @param cause why the sign-in was cancelled */
    void onCancel(Bundle cause);
}
