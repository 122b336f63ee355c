package com.draratro.snei.np.android.account.oauth;

import com.draratro.snei.np.android.account.ReasonCodeHelper;

/**
 * This class is utility for reason code.
 */
public class ReasonCodeUtils {

    /**
     * Returns the category constant of specified reason code.
     *
     * @param reason reason code
     * @return "CATEGORY_*" constant.
     */
    public static int getCategory(int reason) {
        // Compare the result with the CATEGORY_* constants below. Each of those equals the
        // matching deprecated *_MASK value in ReasonCode.
        return ReasonCodeHelper.getCategory(reason);
    }

    /**
     * Indicates whether the category of the specified reason code is in the
     * target category list or not.
     *
     * @param reason reason code
     * @param targetCategories categories to compare. This array can accept multiple category constants.
     * @return true if the corresponding category is there.
     */
    public static boolean isCategory(int reason, int... targetCategories) {
        // The category is computed once, then checked against each target by exact int equality.
        int cat = ReasonCodeHelper.getCategory(reason);
        // With no targets the loop does not run and false is returned. Duplicate targets are
        // harmless because the first match returns. An explicit null array throws
        // NullPointerException here.
        for (final int tar : targetCategories) {
            if (cat == tar) {
                return true;
            }
        }
        return false;
    }

    /** (category: general) */
    public static final int CATEGORY_GENERAL = ReasonCode.GENERAL_MASK;

    /** (category: security). This is category constant for security errors. */
    public static final int CATEGORY_SECURITY = ReasonCode.SEC_MASK;

    /** (category: browser operation). This is category constant for browser errors. */
    public static final int CATEGORY_BROWSER = ReasonCode.BROWSER_MASK;

    /** (category: op by user). This is category constant for canceled operation. */
    public static final int CATEGORY_USER_OPERATION = ReasonCode.USER_MASK;

    /** (category: Versa network). This is category constant for network error */
    public static final int CATEGORY_VERSA_NETWORK = ReasonCode.VERSA_NW_MASK;

    /** (category: Versa protocol). This is category constant for protocol error */
    public static final int CATEGORY_VERSA_PROTOCOL = ReasonCode.VERSA_PR_MASK;

    /** (category: Versa server). This is category constant for server error */
    public static final int CATEGORY_VERSA_SERVER = ReasonCode.VERSA_SV_MASK;

    /** (category: Account). This is category constant for fail of sign-in. */
    public static final int CATEGORY_ACCOUNT = ReasonCode.ACC_MASK;

    /** (category: Version check). This is category constant for version check result. */
    public static final int CATEGORY_UPDATE_CHECK = ReasonCode.VERSION_MASK;

    /** (category: AuthGW network). This is category constant for network error */
    public static final int CATEGORY_AUTHGW_NETWORK = ReasonCode.AGW_NW_MASK;

    /** (category: AuthGW protocol). This is category constant for protocol error */
    public static final int CATEGORY_AUTHGW_PROTOCOL = ReasonCode.AGW_PR_MASK;

    /** (category: AuthGW server). This is category constant for server error */
    public static final int CATEGORY_AUTHGW_SERVER = ReasonCode.AGW_SV_MASK;

    /** (category: storage operation). This is category constant for storage access error */
    public static final int CATEGORY_STORAGE = ReasonCode.STORAGE_MASK;
}
