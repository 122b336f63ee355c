package com.sonyericsson.album.video.player.subtitle;

import android.graphics.Bitmap;

/**
 * An image subtitle: one bitmap drawn over the whole surface.
 */
public class SubtitleImageData {
    private final Bitmap mBitmap;

    /**
     * @param bitmap the subtitle image
     */
    public SubtitleImageData(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * @return the subtitle image
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
