/*
 * Asks Google's OAuth2 tokeninfo endpoint how many seconds an access token has left and turns that
 * into an absolute wall-clock time in milliseconds. The time is cut to three quarters of the
 * reported lifetime. Each call builds its own Retrofit adapter with the album error handler. If
 * the call throws AuthException or NetworkException, it returns ERROR instead of a time, and
 * isValid lets callers tell that apart from a real time.
 */
package com.sonyericsson.album.online.socialcloud.picasa;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.AlbumErrorHandler;
import com.sonyericsson.album.online.common.AuthException;
import com.sonyericsson.album.online.common.NetworkException;

import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;

/**
 * Helper class to get access token expire time.
 */
public class GoogleExpireTimeUtil {

    /**
     * Returned on failure; being negative, isValid always rejects it.
     */
    public static final int ERROR = -1;
    private static final String ENDPOINT_URL = "https://www.googleapis.com/";
    private static final long MILLIS_IN_SECOND = 1000;
    private static final String ACCESS_TOKEN_KEY = "access_token";

    /**
     * Shortens the reported token lifetime so that the expire time is reached before the token actually expires.
     */
    private static final double FACTOR = 0.75;

    private GoogleExpireTimeUtil() {
    }

    public static long getExpireTime(String token) {
        RestAdapter.LogLevel logLevel;
        // Full request and response logging only when that logger category is switched on;
        // otherwise Retrofit logs nothing.
        if (Logger.isEnabled(LogCat.RETROFIT_ADAPTER)) {
            logLevel = RestAdapter.LogLevel.FULL;
        } else {
            logLevel = RestAdapter.LogLevel.NONE;
        }
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT_URL)
                .setErrorHandler(new AlbumErrorHandler())
                .setLogLevel(logLevel)
                .build();
        TokenInfoService service = restAdapter.create(TokenInfoService.class);

        Map<String, String> options = new HashMap<String, String>();
        // The token goes out as the access_token query parameter through the service's QueryMap.
        options.put(ACCESS_TOKEN_KEY, token);

        long expireTime;
        try {
            TokenInfo tokenInfo = service.getExpireTime(options);
            long currentTimeMillis = System.currentTimeMillis();
            // Example: expires_in of 3600 seconds gives 3600 * 1000 * 0.75 = 2,700,000 ms, so the
            // result is now plus 45 minutes rather than 60; the cast truncates the double product.
            expireTime = currentTimeMillis + (long) (tokenInfo.getExpireTime() * MILLIS_IN_SECOND * FACTOR);
        } catch (AuthException e) {
            Logger.w("AuthException when fetching expire time for picasa token! " + e.getMessage());
            return ERROR;
        } catch (NetworkException e) {
            Logger.w("NetworkException when fetching expire time for picasa token! " + e.getMessage());
            return ERROR;
        }

        return expireTime;
    }

    /**
     * Only positive times count, so both ERROR and a zero time are treated as invalid.
     */
    public static boolean isValid(long expireTime) {
        return expireTime > 0;
    }
}
