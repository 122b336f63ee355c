package com.sonyericsson.album.findandfix;

import com.google.gson.annotations.SerializedName;

/**
 * The IddFindAndFixDifferenceInfo holds the difference where info, serialized as "difference_where".
 */
public class IddFindAndFixDifferenceInfo {
    /**
     * The annotation keeps the JSON key unchanged even if this field is renamed.
     */
    @SerializedName("difference_where")
    private final int mDifferenceWhere;

    public IddFindAndFixDifferenceInfo(int differenceWhere) {
        mDifferenceWhere = differenceWhere;
    }
}
