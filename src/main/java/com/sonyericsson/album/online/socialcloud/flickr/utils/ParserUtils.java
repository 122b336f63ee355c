/*
 * Pulls single values out of form-encoded OAuth responses such as
 * "a=1&oauth_token=t&oauth_token_secret=s". Each parser finds its key and skips the key's leading
 * '&'. It then returns the text between the next '=' and the next '&', or up to the end of the
 * string. The methods keep no state, and only the user name is URL-decoded.
 */
package com.sonyericsson.album.online.socialcloud.flickr.utils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ParserUtils {

    private static final String CHARSET = "UTF-8";
    private static final String EQUAL_PARAMETER = "=";
    private static final String TOKEN_PARAMETER = "&oauth_token=";
    private static final String TOKEN_SECRET_PARAMETER = "&oauth_token_secret=";
    private static final String SEPARATOR_PARAMETER = "&";
    private static final String USERNAME_PARAMETER = "&username=";
    private static final String USERID_PARAMETER = "&user_nsid=";

    public static String parseOAuthToken(String aResponse) {
        Logger.d(Debug.Log.format(ParserUtils.class, "parseOAuthToken"));
        // Example: in "x=1&oauth_token=abc&oauth_token_secret=def", trimToken becomes
        // "oauth_token=abc&...", '=' is at 11 and '&' at 15, so "abc" is returned. The key
        // "&oauth_token=" cannot match inside "&oauth_token_secret=". If the key is absent,
        // indexOf gives -1 and the start becomes 0, so the first parameter's value is returned.
        int oAuthTokenIndex = aResponse.indexOf(TOKEN_PARAMETER);
        String trimToken = aResponse.substring(oAuthTokenIndex + 1);
        String oAuthToken;
        // Without a later '&', the value runs to the end of the string.
        if (trimToken.contains(SEPARATOR_PARAMETER)) {
            int equalMarkIndex = trimToken.indexOf(EQUAL_PARAMETER);
            int separatorIndex = trimToken.indexOf(SEPARATOR_PARAMETER);
            oAuthToken = trimToken.substring(equalMarkIndex + 1, separatorIndex);
        } else {
            int equalMarkIndex = trimToken.indexOf(EQUAL_PARAMETER);
            oAuthToken = trimToken.substring(equalMarkIndex + 1);
        }
        Logger.d(Debug.Log.format(ParserUtils.class, "parseOAuthToken, token parsed"));
        return oAuthToken;
    }

    public static String parseOAuthTokenSecret(String aResponse) {
        Logger.d(Debug.Log.format(ParserUtils.class, "parseOAuthTokenSecret"));
        // Same scan as parseOAuthToken: for "...&oauth_token_secret=def", it returns "def".
        int oAuthTokenIndex = aResponse.indexOf(TOKEN_SECRET_PARAMETER);
        String trimToken = aResponse.substring(oAuthTokenIndex + 1);
        String oAuthTokenSecret;
        if (trimToken.contains(SEPARATOR_PARAMETER)) {
            int equalMarkIndex = trimToken.indexOf(EQUAL_PARAMETER);
            int separatorIndex = trimToken.indexOf(SEPARATOR_PARAMETER);
            oAuthTokenSecret = trimToken.substring(equalMarkIndex + 1, separatorIndex);
        } else {
            int equalMarkIndex = trimToken.indexOf(EQUAL_PARAMETER);
            oAuthTokenSecret = trimToken.substring(equalMarkIndex + 1);
        }
        Logger.d(
                Debug.Log.format(ParserUtils.class, "parseOAuthTokenSecret, token secret parsed"));
        return oAuthTokenSecret;
    }

    public static String parseOAuthVerifier(String aResponse) {
        int equalMarkIndex = aResponse.lastIndexOf(EQUAL_PARAMETER);
        String oAuthVerifier = aResponse.substring(equalMarkIndex + 1);
        return oAuthVerifier;
    }

    public static String parseUserName(String aResponse) {
        Logger.d(Debug.Log.format(ParserUtils.class, "parseUserName"));
        int oAuthTokenIndex = aResponse.indexOf(USERNAME_PARAMETER);
        String trimToken = aResponse.substring(oAuthTokenIndex + 1);
        String oAuthToken;
        if (trimToken.contains(SEPARATOR_PARAMETER)) {
            int equalMarkIndex = trimToken.indexOf(EQUAL_PARAMETER);
            int separatorIndex = trimToken.indexOf(SEPARATOR_PARAMETER);
            oAuthToken = trimToken.substring(equalMarkIndex + 1, separatorIndex);
        } else {
            int equalMarkIndex = trimToken.indexOf(EQUAL_PARAMETER);
            oAuthToken = trimToken.substring(equalMarkIndex + 1);
        }

        try {
            // URL-decoding turns "John%20Doe" or "John+Doe" into "John Doe".
            oAuthToken = URLDecoder.decode(oAuthToken, CHARSET);
        } catch (UnsupportedEncodingException e) {
            Logger.e("Could not decode username", e);
            // Fallback that handles only encoded spaces.
            oAuthToken = oAuthToken.replace("%20", " ");
        }

        Logger.d(Debug.Log.format(ParserUtils.class, "parseUserName, username: " + oAuthToken));
        return oAuthToken;

    }

    public static String parseUserId(String aResponse) {
        Logger.d(Debug.Log.format(ParserUtils.class, "parseUserId"));
        // Same scan as parseOAuthToken: for "&user_nsid=u1&username=x", it returns "u1". The value
        // is not decoded.
        int oAuthTokenIndex = aResponse.indexOf(USERID_PARAMETER);
        String trimToken = aResponse.substring(oAuthTokenIndex + 1);
        String oAuthToken;
        if (trimToken.contains(SEPARATOR_PARAMETER)) {
            int equalMarkIndex = trimToken.indexOf(EQUAL_PARAMETER);
            int separatorIndex = trimToken.indexOf(SEPARATOR_PARAMETER);
            oAuthToken = trimToken.substring(equalMarkIndex + 1, separatorIndex);
        } else {
            int equalMarkIndex = trimToken.indexOf(EQUAL_PARAMETER);
            oAuthToken = trimToken.substring(equalMarkIndex + 1);
        }
        Logger.d(Debug.Log.format(ParserUtils.class, "parseUserId, userId: " + oAuthToken));
        return oAuthToken;
    }
}
