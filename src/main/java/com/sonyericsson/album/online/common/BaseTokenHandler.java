package com.sonyericsson.album.online.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.online.socialcloud.syncer.composer.PrefsManagedTimerLoaderFactory;
import com.sonyericsson.album.util.Preconditions;

/**
 * Base token handler.
 *
 */
public abstract class BaseTokenHandler implements ServiceTokenHandler {

    protected final Context mContext;

    protected final String mServiceName;

    protected final String mPrefsKey;

    protected final String mPrefsKeyExpireTime;

    protected final String mType;

    /**
     * Instantiates a new base token handler.
     *
     * @param context The context
     * @param serviceNameRIKey The service name resource string key
     * @param type The account type
     */
    public BaseTokenHandler(Context context, int serviceNameRIKey, final String type) {
        mContext = Preconditions.checkNotNull(context);
        mServiceName = Preconditions.checkNotEmpty(mContext.getResources().getString(serviceNameRIKey));
        // The builder is appended in place. For a service name of "example", mPrefsKey is
        // "service_seic_example" and the expire key is "service_seic_example_time".
        StringBuilder builder = new StringBuilder();
        builder.append("service_seic_");
        builder.append(mServiceName);
        mPrefsKey = builder.toString();
        mPrefsKeyExpireTime = builder.append("_time").toString();
        mType = type;
    }

    /**
     * Verifies if an account is available on the device.
     *
     * @return True if an account is available with specified account type.
     */
    public boolean accountExists() {
        return AccountManagerUtil.isAccountAvailable(mContext, mType);
    }

    /**
     * Fetches the token for the service.
     *
     * @return The token as a String.
     */
    public String getToken() {
        // This uses the app's default preferences. It returns null when no token was ever stored
        // and after resetToken.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString(mPrefsKey, null);
    }

    /**
     * Sets the token for the service.
     *
     * @param token - Token received as response from the server.
     */
    public void setToken(String token) {
        // A null or empty token is rejected; clearing goes through resetToken instead. commit
        // writes synchronously before returning.
        Preconditions.checkNotEmpty(token);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mPrefsKey, token);
        editor.commit();
    }

    /**
     * Checks if the expiration time has passed.
     *
     * @param taken the time to check
     * @return true if the given time is past the stored expire time
     */
    public boolean hasExpired(long taken) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With no stored time the default is Long.MAX_VALUE, so nothing ever expires. The
        // comparison is strict: with 1000 stored, 1001 is expired and 1000 is not.
        long expireTime = prefs.getLong(mPrefsKeyExpireTime,
                Long.MAX_VALUE);
        return taken > expireTime;
    }

    /**
     * Resets the sync timer, invalidates and removes the stored token and launches the login.
     */
    public void renewToken() {
        // The login is launched last, after the timer reset and both tokens are cleared, so it
        // starts with no stored token.
        PrefsManagedTimerLoaderFactory.create(mContext, mServiceName).reset();
        invalidateAccountManagerToken();
        resetToken();
        launchLogin();
    }

    /**
     * Removes the stored token.
     */
    public void resetToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value in SharedPreferences.Editor removes the key, so getToken returns null
        // afterwards.
        editor.putString(mPrefsKey, null);
        editor.commit();
    }

    /**
     * Stores the expire time of the token.
     *
     * @param expiresIn The expire time to store
     */
    public void setExpireTime(long expiresIn) {
        // The value is stored unchanged, and hasExpired compares it directly with the time it is
        // given.
        if (expiresIn <= 0) {
            throw new IllegalArgumentException("Time can not be 0 or negative!");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(mPrefsKeyExpireTime, expiresIn);
        editor.commit();
    }

    @Override
    public boolean isAccountsChangedListener() {
        // Defaults to false; a subclass overrides this for its service to be synced on account
        // changes.
        return false;
    }

    @Override
    public boolean hasWebLogin() {
        // Defaults to false, so account presence is decided by AccountManager unless a subclass
        // overrides this.
        return false;
    }
}
