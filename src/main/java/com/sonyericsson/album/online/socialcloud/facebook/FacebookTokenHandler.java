/*
 * Supplies the Facebook access token for the album's online features, taking it first from the
 * base handler. Otherwise it adopts the SDK's current login token when that token grants every
 * permission the provider lists for the albums GET path. An adopted token is saved with its expiry
 * time, and a LOGIN_ACCOUNTS_CHANGED broadcast announces it. launchLogin opens the login screen
 * with the same permission list, and logout goes through the SDK's LoginManager, which the
 * constructor makes usable by initializing the SDK. getExpireTime and removeExpireTime read and
 * clear the stored expiry, which the delete task treats as its sign that a login exists.
 */
package com.sonyericsson.album.online.socialcloud.facebook;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.accounts.FacebookUtil;
import com.sonyericsson.album.online.common.BaseTokenHandler;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.util.dependency.AlbumDependency;

import java.util.ArrayList;
import java.util.Set;

/**
 * Facebook specific token handler for UI Token fetch operations.
 */
public class FacebookTokenHandler extends BaseTokenHandler {

    private static final String PREFS_FACEBOOK_VERSION_KEY = "prefs_facebook_version_key";

    /**
     * Intent extra key under which launchLogin passes the required permission list to
     * FacebookLoginActivity.
     */
    public static final String PERMISSION_KEY = "facebook_perm_key";

    public FacebookTokenHandler(Context context) {
        super(context, R.string.facebook, FacebookUtil.getAccountType());
        FacebookSdk.sdkInitialize(context);
    }

    /**
     * Gets new token.
     * If the account manager has no token, will try to obtain the standard Facebook login token
     */
    @Override
    public String getToken() {
        String token = super.getToken();

        if (token == null) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                Set<String> permissions = accessToken.getPermissions();
                // The SDK token is adopted only if it covers all required permissions; a token
                // missing any of them leaves the result null.
                if (permissions != null && permissions.containsAll(getRequiredPermissions())) {
                    token = accessToken.getToken();
                    // An empty token string is still returned but is not saved, and no broadcast
                    // is sent.
                    if (!TextUtils.isEmpty(token)) {
                        setToken(token);
                        // getExpires gives a Date; its millisecond value is what getExpireTime
                        // later returns, so any non-zero value marks a stored login.
                        setExpireTime(accessToken.getExpires().getTime());
                        mContext.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
                    }
                }
            }
        }
        return token;
    }

    @Override
    public boolean hasWebLogin() {
        // A web login is used only when the Facebook app dependency is not available on the
        // device.
        return !DependencyManager.isAvailable(mContext, AlbumDependency.FACEBOOK_APP);
    }

    @Override
    public void launchLogin() {
        Intent intent = new Intent(mContext, FacebookLoginActivity.class);
        // The login screen requires the permissions that the albums path needs.
        intent.putStringArrayListExtra(PERMISSION_KEY, getRequiredPermissions());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    @Override
    public void invalidateAccountManagerToken() {
        try {
            // A RuntimeException from the SDK logout is logged rather than passed to the caller.
            LoginManager.getInstance().logOut();
        } catch (RuntimeException e) {
            Logger.e("RuntimeException occurred: " + e);
        }
    }

    /**
     * Gets the stored expire time of the token.
     * @return expire time of the token, 0 if none is stored
     */
    public long getExpireTime() {
        // Reads the base class's expiry key, which setExpireTime writes; 0 is returned when none
        // is stored.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getLong(mPrefsKeyExpireTime, 0);
    }

    public void removeExpireTime() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(mPrefsKeyExpireTime);
        // apply writes asynchronously, so the removal may not be on disk yet when this returns.
        edit.apply();
    }

    private ArrayList<String> getRequiredPermissions() {
        ContentResolver cr = mContext.getContentResolver();
        Service service = SocialCloudProviderFacade.getService(cr, mServiceName);
        ArrayList<String> paths = new ArrayList<String>();
        // Only the albums GET path is checked, so its permissions are the whole required set; if
        // that path lists two permissions, the token must grant both.
        paths.add("/v1/photo/albums");
        ArrayList<String> permissionList = new ArrayList<String>();
        permissionList.addAll(SocialCloudProviderFacade.getPermissionsForGetMethod(cr, service.getId(), paths));
        return permissionList;
    }
}
