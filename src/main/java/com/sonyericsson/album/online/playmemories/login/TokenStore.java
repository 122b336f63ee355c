/*
 * Holds the process-wide PlayMemories access token, enabled flag and reauthorize-failed flag,
 * backed by default shared preferences. The token text is encrypted when a Cryptor and key are
 * available. Token and enabled state are loaded lazily from preferences on first read and then
 * cached. Each change to either rebuilds a cached header list holding User-Agent and, while
 * enabled, an Authorization value built from the token type and token. Most public methods are
 * synchronized on the single enum instance, and the private helpers are called only inside those
 * locks.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.common.UserAgentUtil;
import com.sonyericsson.album.online.security.CryptoFactory;
import com.sonyericsson.album.online.security.Cryptor;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.downloader.http.HttpHeaderRequestParameter;

import java.security.Key;

/**
 * A token store for holding tokens and handling their state.
 */
public enum TokenStore {
    /**
     * A singleton instance of the TokenStore.
     */
    INSTANCE;

    /*package*/ static final String PREFS_KEY_TOKEN = "token";
    /*package*/ static final String PREFS_KEY_TOKEN_TYPE = "token_type";
    /*package*/ static final String PREFS_KEY_EXPIRE_TIME = "expire_time";

    /**
     * Tri-state values for mEnabled; UNDEFINED means the preference has not yet been read in this
     * process.
     */
    public static final int STATE_UNDEFINED = 0;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_DISABLED = 2;

    /**
     * Header value used when no token exists, so an enabled store still sends an Authorization
     * header.
     */
    private static final String INVALID_TOKEN = "INVALID TOKEN";

    private AccessTokenData mToken;
    private int mEnabled = 0;
    private RequestParameterList mParameterList;
    /**
     * Kept in memory only; it starts false in every new process.
     */
    private boolean mReauthorizedFailed;

    public synchronized void setToken(final Context context, final AccessTokenData token) {
        // mEnabled is not touched here, so a cached disabled state keeps Authorization out of the
        // headers rebuilt below.
        mReauthorizedFailed = false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        final Resources resources = context.getResources();
        editor.putString(PREFS_KEY_TOKEN, encryptToken(context, token.getToken()));
        editor.putString(PREFS_KEY_TOKEN_TYPE, token.getTokenType());
        editor.putLong(PREFS_KEY_EXPIRE_TIME, token.getExpiryTime());
        editor.putBoolean(resources.getString(R.string.prefs_playmemories_enabled), true);
        editor.putBoolean(resources.getString(R.string.prefs_npam_reauthorize_failed), false);
        // commit() writes synchronously, so the token is persisted before the cache and headers
        // change.
        editor.commit();
        mToken = token;

        updateRequestParameters(context);
    }

    public synchronized AccessTokenData getToken(final Context context) {
        if (mToken == null) {
            // If nothing decrypts, mToken stays null and each later call retries the load.
            initToken(context);
        }
        return mToken;
    }

    public synchronized void initToken(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String token = decryptToken(context, prefs.getString(PREFS_KEY_TOKEN, null));
        // A missing, empty or undecryptable token leaves the cache and headers unchanged.
        if (token == null) {
            return;
        }
        final String tokenType = prefs.getString(PREFS_KEY_TOKEN_TYPE, null);
        // The -1 default matches PlayMemoriesAuthManager.INVALID_TIME, so a token with no stored
        // expiry counts as expired.
        final long expireTime = prefs.getLong(PREFS_KEY_EXPIRE_TIME, -1);
        mToken = new AccessTokenData(token, tokenType, expireTime);

        updateRequestParameters(context);
    }

    public String getTokenHeaderValue(final Context context) {
        final AccessTokenData token = getToken(context);
        if (token == null) {
            Logger.d(LogCat.PLAY_MEMORIES_SERVER_COMMUNICATION,
                    "getTokenHeaderValue() - Token is null");
            return INVALID_TOKEN;
        }
        // For example, type "T" and token "abc" give "T abc".
        return token.getTokenType() + " " + token.getToken();
    }

    public synchronized RequestParameterList getRequestParameters(final Context context) {
        if (mParameterList == null) {
            updateRequestParameters(context);
        }
        return mParameterList;
    }

    public synchronized void clearToken(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("playmemories_sync_stamp");
        editor.remove(PREFS_KEY_TOKEN);
        editor.remove(PREFS_KEY_TOKEN_TYPE);
        // apply() persists asynchronously; expire_time and the enabled preference are left in
        // place.
        editor.apply();
        mToken = null;

        updateRequestParameters(context);
    }

    public synchronized void setPlayMemoriesEnabled(final Context context,
            final boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getResources().getString(R.string.prefs_playmemories_enabled),
                enabled);
        editor.commit();
        // Updating the cache first is what lets the following rebuild add or drop Authorization.
        mEnabled = enabled ? STATE_ENABLED : STATE_DISABLED;

        updateRequestParameters(context);
    }

    /**
     * Check if PlayMemories is enabled according to user settings.
     *
     * @param context A context.
     * @return <code>true</code> if allowed by user else <code>false</code>.
     */
    public synchronized boolean isPlayMemoriesEnabled(final Context context) {
        // The preference is read once per process, so later changes become visible only through
        // setPlayMemoriesEnabled.
        if (mEnabled == STATE_UNDEFINED) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean enabled = prefs.getBoolean(
                    context.getResources().getString(R.string.prefs_playmemories_enabled), false);
            mEnabled = enabled ? STATE_ENABLED : STATE_DISABLED;
        }
        return mEnabled == STATE_ENABLED;
    }

    /**
     * Sets whether the reauthorization failed or not.
     *
     * @param reauthorizeFailed Set to <code>true</code> if reauthorization failed.
     */
    public synchronized void setReauthorizeFailed(final boolean reauthorizeFailed) {
        mReauthorizedFailed = reauthorizeFailed;
    }

    /**
     * Checks if the most recent reauthorization failed or not.
     *
     * @return <code>true</code> if reauthorization failed.
     */
    public synchronized boolean getReauthorizeFailed() {
        return mReauthorizedFailed;
    }

    private void updateRequestParameters(final Context context) {
        final HttpHeaderRequestParameter userAgent = new HttpHeaderRequestParameter(
                "User-Agent", UserAgentUtil.getUserAgent(context));
        final RequestParameterList.Builder builder = new RequestParameterList.Builder()
                .add(userAgent);
        // getTokenHeaderValue may call initToken, which rebuilds this list itself; this outer call
        // then overwrites that list with the same content.
        if (isPlayMemoriesEnabled(context)) {
            final HttpHeaderRequestParameter authorization = new HttpHeaderRequestParameter(
                    "Authorization", getTokenHeaderValue(context));
            builder.add(authorization);
        }
        mParameterList = builder.create();
    }

    private String encryptToken(final Context context, final String plainText) {
        if (plainText == null || TextUtils.isEmpty(plainText)) {
            // A null result means initToken later treats the token as absent.
            return null;
        }

        // Without a cryptor or key the token is stored as is.
        String cipherText = plainText;

        final Cryptor cryptor = CryptoFactory.create(context);

        if (cryptor == null) {
            Logger.d(LogCat.PLAY_MEMORIES_SERVER_COMMUNICATION, "Encryptor is not supported.");
            return cipherText;
        }

        Key key = cryptor.retrieveKey(Cryptor.KeyType.Encrypt);
        if (key == null) {
            // A missing encryption key is created on first use.
            key = cryptor.createKey(Cryptor.KeyType.Encrypt);
        }

        if (key != null) {
            cipherText = cryptor.encrypt(plainText, key);
        } else {
            Logger.d(LogCat.PLAY_MEMORIES_SERVER_COMMUNICATION,
                    "Encrypt: Cannot get a key.");
        }

        return cipherText;
    }

    private String decryptToken(final Context context, final String cipherText) {
        if (cipherText == null || TextUtils.isEmpty(cipherText)) {
            return null;
        }

        String plainText = null;

        final Cryptor cryptor = CryptoFactory.create(context);

        if (cryptor == null) {
            Logger.d(LogCat.PLAY_MEMORIES_SERVER_COMMUNICATION, "Decryptor is not supported.");
            // The stored text is returned unchanged, matching the plain-text fallback in
            // encryptToken when no Cryptor exists.
            return cipherText;
        }

        final Key key = cryptor.retrieveKey(Cryptor.KeyType.Decrypt);

        if (key != null) {
            plainText = cryptor.decrypt(cipherText, key);
        } else {
            // Without a decryption key the result is null, so the stored token is treated as
            // absent.
            Logger.d(LogCat.PLAY_MEMORIES_SERVER_COMMUNICATION,
                    "Decrypt: Cannot get a key.");
        }

        return plainText;
    }
}
