package com.sonyericsson.album.tracker;

/**
 * Enum for storing data about usages that need to be reported in analytics
 */
public enum Usage {
    /**
     * Report interval in days, then the small and large slot sizes. A value above the large slot
     * size is bucketed by the large slot size.
     */
    ONLINE_SERVICE("Online service usage", 7, 5, 20),
    AUTOMATIC_UPLOAD("Automatic upload", 30, 25, 100),
    MANUAL_UPLOAD("Manual upload", 30, 25, 100);

    private static final String ZERO_COUNT_SLOT = "0";
    private String mType;
    private long mReportInterval;
    private final int mSmallValueSlotSize;
    private final int mLargeValueSlotSize;

    /**
     * Enum constructor
     * @param type Human readable string defining this usage type
     * @param reportInterval Interval between reports in days
     * @param smallValueSlotSize Slot size used for small values
     * @param largeValueSlotSize Slot size used for values above this size
     */
    Usage(final String type, final long reportInterval, final int smallValueSlotSize,
            final int largeValueSlotSize) {
        mType = type;
        mReportInterval = reportInterval;
        mSmallValueSlotSize = smallValueSlotSize;
        mLargeValueSlotSize = largeValueSlotSize;
    }

    /**
     * @return type of this usage
     */
    String getType() {
        return mType;
    }

    /**
     * Interval between reporting this type of usage
     *
     * @return Reporting interval in days
     */
    long getReportInterval() {
        return mReportInterval;
    }

    /**
     * Analytics can only group numbers in quite large slots. So we need to calculate the slot
     * from raw number for reporting.
     * @param val Raw amount of this type of usage
     * @return String for analytics slot
     */
    String getSlotForValue(int val) {
        String slot;
        int slotSize = mSmallValueSlotSize;
        // Strictly greater: a value equal to the large slot size still uses small slots, so with 5
        // and 20 the value 20 gives "16 - 20".
        if (val > mLargeValueSlotSize) {
            // If number is large the slot size must also increase
            slotSize = mLargeValueSlotSize;
        }

        // Zero gets its own slot, so no range ever starts at 0.
        if (val == 0) {
            slot = ZERO_COUNT_SLOT;
        } else if (slotSize == 1) {
            // For slot of size 1 no need to show range, just the count
            slot = String.valueOf(val);
        } else {
            // Ranges are 1-based and inclusive. With 5 and 20, 7 gives (6 / 5) = 1, so "6 - 10".
            // 23 uses slot size 20, giving (22 / 20) = 1, so "21 - 40".
            int slotNum = (val - 1) / slotSize;
            int min = slotNum * slotSize + 1;
            int max = (slotNum + 1) * slotSize;
            slot = min + " - " + max;
        }
        return slot;
    }
}
