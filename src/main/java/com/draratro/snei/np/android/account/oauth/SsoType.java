package com.draratro.snei.np.android.account.oauth;

/**
 * How single sign-on runs: through the installed account app or through a web browser.
 */
public enum SsoType {
    /** Through the installed account app. */
    ACCOUNT_APP,
    /** Through a web browser page. */
    WEB_BROWSER
}
