package com.draratro.snei.np.android.account.oauth;

/**
 * Which account app (NP account manager) is installed.
 */
public enum InstallationStatus {
    /** None. */
    NOT_INSTALLED,
    /** One serving the version 2 API. */
    INSTALLED_2,
    /** One serving the version 3 API. */
    INSTALLED_3
}
