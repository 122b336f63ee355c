// Stand-in for the Facebook SDK sign-in (com.facebook, not served by any registry). There is no
// Facebook app or web dialog here: a login succeeds only with the session token already set through
// AccessToken.setCurrentAccessToken (as the SDK keeps it after an earlier login), else it reports an
// error, as an unavailable sign-in service would.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Signs the user in and out.
 */
public class LoginManager {

    private static final LoginManager sInstance = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    /**
     * @return the login manager
     */
    public static LoginManager getInstance() {
        return sInstance;
    }

    /**
     * @param callbackManager the manager that routes activity results
     * @param callback told how logins end
     */
    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * Logs in asking for read permissions. The current session's token is the result; without
     * one the login fails.
     *
     * @param activity the calling activity
     * @param permissions the permissions asked for
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = mCallback;
        if (callback == null) {
            return;
        }
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            callback.onSuccess(new LoginResult(current));
        } else {
            callback.onError(new FacebookException("Facebook sign-in is not available"));
        }
    }

    /**
     * Ends the current session.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
