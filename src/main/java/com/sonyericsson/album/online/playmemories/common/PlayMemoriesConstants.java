/*
 * Holds the string constants shared by the account sign-in code. They cover fallback country and
 * language codes, the redirect address that marks a finished registration, intent-extra keys for
 * the token results, the application name, an account manager package name and the help and
 * download page addresses.
 */
package com.sonyericsson.album.online.playmemories.common;

/**
 * Constants used in the modules handling account authentication via xperia/snei account
 */
public interface PlayMemoriesConstants {

    // Authentication related constants
    public static final String DEFAULT_COUNTRY = "us";

    public static final String DEFAULT_LANGUAGE = "en";

    public static final String AUTH_REDIRECT_URL =
            "http://playmemoriesonline.com/ui/pmb/reg/success";

    /**
     * Each EXTRAS_ key's value is its own name, and the code that stores a token result and the
     * code that reads it must use the same key.
     */
    public static final String EXTRAS_ACCESS_TOKEN = "EXTRAS_ACCESS_TOKEN";

    public static final String EXTRAS_USER_EMAIL = "EXTRAS_USER_EMAIL";

    public static final String EXTRAS_ACCESS_TOKEN_TYPE = "EXTRAS_ACCESS_TOKEN_TYPE";

    public static final String EXTRAS_ACCESS_TOKEN_EXPIRES = "EXTRAS_ACCESS_TOKEN_EXPIRES";

    // Application related constants
    public static final String APPLICATION_NAME = "xperiaalbum";

    // Sony account related constants
    public static final String SNEI_ACCOUNT_MANAGER_PACKAGE_NAME = "com.draratro.snei.np.android.account";

    public static final String PMO_SUPPORT_PAGE_URL =
            "http://support.velnenor.com/playmemoriesonline";

    /**
     * A separate support page is kept for Japanese; this interface does not choose between the
     * two.
     */
    public static final String PMO_SUPPORT_PAGE_URL_FOR_JAPANESE =
            "http://www.sonymobile.co.jp/support/app/album/pmo";

    public static final String DL_TOOL_PAGE_URL =
            "http://guide.playmemoriesonline.com/link/app/dltool.html";
}
