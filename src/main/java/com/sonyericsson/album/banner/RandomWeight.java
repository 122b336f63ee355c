/*
 * One-method contract for anything reporting an integer weight, such as RandomBannerType.
 */
package com.sonyericsson.album.banner;

public interface RandomWeight {
    int getWeight();
}
