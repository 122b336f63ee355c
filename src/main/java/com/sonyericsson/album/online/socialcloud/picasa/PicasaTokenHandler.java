/*
 * Ties the base token handling to Google accounts of type "com.google" and the Picasa service
 * name. accountExists also requires a Google account to still be available on the device.
 * invalidateAccountManagerToken drops the stored token from Google's token cache. launchLogin
 * starts PicasaAuthActivity, which does the token fetch.
 */
package com.sonyericsson.album.online.socialcloud.picasa;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sonyericsson.album.R;
import com.sonyericsson.album.online.AccountInfoFactory;
import com.sonyericsson.album.online.AccountInfoUtil;
import com.sonyericsson.album.online.common.BaseTokenHandler;

/**
 * Handler that takes care of Picasa-related authentication flow, such as launching the login and invalidating the
 * access token.
 */
public class PicasaTokenHandler extends BaseTokenHandler {

    public PicasaTokenHandler(Context context) {
        super(context, R.string.picasa, "com.google");
    }

    @Override
    public boolean accountExists() {
        boolean accountExists = super.accountExists();
        // The extra availability check runs only when the base check already passed.
        if (accountExists) {
            accountExists = AccountInfoUtil.isAccountAvailable(AccountInfoFactory.create("google", mContext),
                    "com.google", mContext);
        }
        return accountExists;
    }

    @Override
    public void invalidateAccountManagerToken() {
        String token = getToken();
        // A null or empty token has nothing to invalidate.
        if (!TextUtils.isEmpty(token)) {
            GoogleAuthUtil.invalidateToken(mContext, token);
        }
    }

    @Override
    public void launchLogin() {
        Intent intent = new Intent(mContext, PicasaAuthActivity.class);
        // NEW_TASK is needed because mContext may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }
}
