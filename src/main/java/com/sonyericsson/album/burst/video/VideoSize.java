/*
 * Immutable video dimensions together with the aspect ratio they belong to. The ratio is stored as
 * given and is not derived from width and height.
 */
package com.sonyericsson.album.burst.video;

import android.support.annotation.NonNull;

import com.sonyericsson.album.common.util.AspectRatio;

/**
 * Width and height of a video together with its aspect ratio.
 */
class VideoSize {

    private final int mWidth;
    private final int mHeight;
    private final AspectRatio mAspectRatio;

    /**
     * Builds the AspectRatio from its two terms.
     */
    VideoSize(int width, int height, int widthRatio, int heightRatio) {
        this(width, height, new AspectRatio(widthRatio, heightRatio));
    }

    VideoSize(int width, int height, @NonNull AspectRatio aspectRatio) {
        mWidth = width;
        mHeight = height;
        mAspectRatio = aspectRatio;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    AspectRatio getAspectRatio() {
        return mAspectRatio;
    }
}
