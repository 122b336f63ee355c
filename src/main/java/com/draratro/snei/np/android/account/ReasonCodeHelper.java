package com.draratro.snei.np.android.account;

/**
 * Reason code helper: the category of a reason code is its upper 16 bits, e.g. 0x800E00FF is in
 * category 0x800E0000.
 */
public final class ReasonCodeHelper {

    private static final int CATEGORY_BITS = 0xFFFF0000;

    private ReasonCodeHelper() {
    }

    /**
     * @param reason a reason code
     * @return its category
     */
    public static int getCategory(int reason) {
        return reason & CATEGORY_BITS;
    }
}
