package com.sonyericsson.album.online.accounts;

/**
 * Provides account information regarding Facebook.
 */
public final class FacebookUtil {

    /**
     * AccountManager matches account types by exact string, so any other value finds no Facebook
     * accounts.
     */
    private static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    /**
     * This is returned unchanged by getFacebookPackageName.
     */
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    private FacebookUtil() {
       // Left blank intentionally.
    }

    /**
     * Returns the Facebook Account type used for identifying its account.
     * @return The Facebook Account type
     */
    public static String getAccountType() {
        return ACCOUNT_TYPE;
    }

    /**
     * Returns the package name of the Facebook Account.
     * @return The package name of the Facebook Account
     */
    public static String getFacebookPackageName() {
        return FACEBOOK_PACKAGE_NAME;
    }
}
