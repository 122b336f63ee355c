package com.sonyericsson.album.ui;

/**
 * Parallax item information class.
 */
public interface ParallaxItem {

    /**
     * Retrieves the aspect ratio of the item's displayed texture.
     * @return Aspect Ratio of the texture item
     */
    public float getAspectRatio();

    /**
     * Retrieves item's offset limit during parallax
     * if the item has some content that should be cropped. Nothing can be cropped if the value is 0.
     * @return Parallax offset limit.
     */
    public float getParallaxLimit();
}
