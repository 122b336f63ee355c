/*
 * Numbers the pages that createIntentForGRCBrowser passes as an int extra; -1 marks an invalid
 * page, and the valid ids run from 1 to 8.
 */
package com.draratro.snei.np.android.account.api;

public interface GRCConstants {
    public static final int INVALID_GRC_PAGE_ID = -1;
    public static final int GRC_PAGE_ID_CREATEACCOUNT = 1;
    public static final int GRC_PAGE_ID_EDITBILLING = 2;
    public static final int GRC_PAGE_ID_FORGOTPASSWORD = 3;
    public static final int GRC_PAGE_ID_ACCOUNTMANAGEMENT = 4;
    public static final int GRC_PAGE_ID_REDEEMVOUCHER = 5;
    public static final int GRC_PAGE_ID_TERMSOFSERVICE = 6;
    public static final int GRC_PAGE_ID_PRIVACYPOLICY = 7;
    public static final int GRC_PAGE_ID_HEALTHWARNINGS = 8;
}
