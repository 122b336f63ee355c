package com.sonyericsson.album.online.socialcloud.flickr.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import com.sonyericsson.album.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FlickrUtils {

    private static final String COLON = ":";

    private FlickrUtils() {
    }

    /**
     * Get the currently supported account type for this class.
     * @param context Context to use for resources
     * @return the account type
     */
    public static final String getAccountType(Context context) {
        return context.getResources().getString(R.string.flickr_account_type);
    }

    public static String getToken(Context context) {
        String[] keys = getTokens(context);
        if (keys != null) {
            return keys[0] + COLON + keys[1] + COLON;
        }
        return null;
    }

    public static String[] getTokens(Context context) {
        String[] tokens = new String[2];
        AccountManager accountMgr = AccountManager.get(context);
        Account[] accounts = accountMgr
                .getAccountsByType(FlickrUtils.getAccountType(context));
        if (accounts.length == 1) {
            Account account = accounts[0];
            tokens[0] = accountMgr.getUserData(account, FlickrConstants.EXTRAS_ACCESS_TOKEN);
            tokens[1] = accountMgr.getUserData(account, FlickrConstants.EXTRAS_ACCESS_TOKEN_SECRET);
            return tokens;
        }
        return null;
    }

    public static String getMyUserId(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(FlickrUtils.getAccountType(context));
        if (accounts.length == 1) {
            return accountManager.getUserData(accounts[0], FlickrConstants.EXTRAS_USER_ID);
        }
        return null;
    }

    /**
     * HMAC-SHA1 encode the signature base string to be used in the OAuth parameter "oauth_signature". Returns empty string
     * if no signature was produced.
     *
     * @param signatureBaseString Base string to be signed
     * @param consumerSecret The Flickr api secret
     * @param tokenSecretKey A consumer or token secret depending on the client state
     * @return A HMAC-SHA1 key from a signature base string
     */
    public static String hmacsha1(String signatureBaseString, String consumerSecret,
            String tokenSecretKey)
            throws IllegalStateException, UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException {

        Mac mac = Mac.getInstance("HmacSHA1");

        if (tokenSecretKey == null) {
            tokenSecretKey = "";
        }

        mac.init(new SecretKeySpec((consumerSecret + "&" + tokenSecretKey).getBytes("UTF-8"),
                "HmacSHA1"));

        byte[] signature = mac.doFinal(signatureBaseString.getBytes("UTF-8"));

        if (signature != null) {
            return new String(Base64.encode(signature, Base64.NO_WRAP), "UTF-8");

        } else {
            return "";
        }
    }

}
