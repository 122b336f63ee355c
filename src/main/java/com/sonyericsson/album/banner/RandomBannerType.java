/*
 * Banner kinds with fixed weights; the five total 80, SAME_DAY and both random kinds weighing
 * twice FAVORITE or TODAY.
 */
package com.sonyericsson.album.banner;

public enum RandomBannerType implements RandomWeight {
    FAVORITE(10),
    SAME_DAY(20),
    RANDOM_IMAGE(20),
    RANDOM_VIDEO(20),
    TODAY(10);

    private int mWeight;

    RandomBannerType(int weight) {
        mWeight = weight;
    }
    @Override
    public int getWeight() {
        return mWeight;
    }
}
