package com.sonyericsson.album.online.playmemories.login;

/**
 * Class for the access token and the time stamp.
 */
public class AccessTokenData {

    private static final float EXPIRE_TIME_FACTOR = 0.75f;

    private final String mToken;
    private final String mTokenType;
    private final long mExpiresTime;

    public AccessTokenData(String token, String tokenType, long expiresTime) {
        super();
        mToken = token;
        mTokenType = tokenType;
        mExpiresTime = expiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public long getExpiryTime() {
        return mExpiresTime;
    }

    /**
     * The stored value is in milliseconds; a token whose time is at or before now counts as
     * expired.
     */
    public boolean isExpired() {
        final long currentMillis = System.currentTimeMillis();
        return mExpiresTime <= currentMillis;
    }

    /**
     * Calculates the UTC time at which the token is considered expired. The remaining
     * time to live is shortened by a factor to make sure that two devices with slightly
     * different system time clocks will not race and cause problems where the device
     * considered expired with longer time to live tries to connect and fails.
     *
     * @param expiresTime The time the token expires, in seconds
     * @return time in milliseconds
     */
    public static long calculateTokenExpireTimeFromTimeToLive(long expiresTime) {
        // The argument is in seconds and the result is in milliseconds. For a token ending 400 s
        // from now, the duration is 400000 ms; times 0.75 that is 300000 ms, so the result is now
        // + 300 s.
        long utcTimeNow = System.currentTimeMillis();
        // If the time is already past, the duration is negative. Scaling it keeps the result
        // before now, so isExpired() still returns true.
        long tokenExpireDuration = (expiresTime * 1000) - utcTimeNow;
        long expireTime = (long)(tokenExpireDuration * EXPIRE_TIME_FACTOR) + utcTimeNow;
        return expireTime;
    }
}
