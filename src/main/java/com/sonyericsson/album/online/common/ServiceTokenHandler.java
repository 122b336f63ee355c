package com.sonyericsson.album.online.common;

/**
 * Handles tokens expiration times and saves the current token used in online url calls.
 * Also provides a common interface to eventual account manager implementations.
 */
public interface ServiceTokenHandler {
    /**
     * Prefix used when storing token data
     */
    public static final String PREFIX = "service_seic_";

    /**
     * Suffix used when storing token data
     */
    public static final String SUFFIX = "_time";

    /**
     * Checks if current token has expired or not according to last setExpireTime-call.
     * @param timeMillis A current time for comparison.
     * @return true if time has passed expire time
     */
    public boolean hasExpired(final long timeMillis);

    /**
     * Sets the expire time of the current token in ms
     * @param time An expire time of the current token.
     */
    public void setExpireTime(final long time);

    /**
     * Set the new token from a server call.
     * @param token a token to use
     */
    public void setToken(final String token);

    /**
     * Gets current loaded token to use in a request.
     * @return access token
     */
    public String getToken();

    /**
     * Clear account and it's token from AccountManager
     */
    public void invalidateAccountManagerToken();

    /**
     * Checks if account still exists in AccountManager
     * @return boolean if account exists
     */
    public boolean accountExists();

    /**
     * Reset and clear not used anymore according token.
     */
    public void resetToken();

    /**
     * Check if the accounts changed listener have been registered.
     * @return true if the listener have already been registered, otherwise false.
     */
    public boolean isAccountsChangedListener();

    /**
     * Renew token according to account manager implemetation
     */
    public void renewToken();

    /**
     * Checks if service has an web view login page.
     * @return true if service uses web login
     */
    public boolean hasWebLogin();

    /**
     * Initiates the login process using the specific Account Manager.
     */
    public void launchLogin();
}
