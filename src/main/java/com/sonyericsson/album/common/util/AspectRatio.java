/*
 * Holds an immutable width-to-height pair compared by exact values; ratios are not reduced, so
 * 32:18 is not equal to 16:9.
 */
package com.sonyericsson.album.common.util;

public class AspectRatio {

    private final int mWidthRatio;
    private final int mHeightRatio;

    public AspectRatio(int widthRatio, int heightRatio) {
        mWidthRatio = widthRatio;
        mHeightRatio = heightRatio;
    }

    public int getWidthRatio() {
        return mWidthRatio;
    }

    public int getHeightRatio() {
        return mHeightRatio;
    }

    /**
     * A null argument throws NullPointerException.
     */
    public boolean equals(AspectRatio other) {
        return equals(other.getWidthRatio(), other.getHeightRatio());
    }

    public boolean equals(int widthRatio, int heightRatio) {
        return mWidthRatio == widthRatio && heightRatio == mHeightRatio;
    }

    @Override
    public String toString() {
        return mWidthRatio + ":" + mHeightRatio;
    }
}
