/*
 * Callback that receives a decoded frame bitmap, its index and whether decoding succeeded.
 */
package com.sonyericsson.album.animatedimage;

import android.graphics.Bitmap;

public interface AnimatedFrameListener {
    void onAnimatedFrameLoaded(AnimatedImage image, Bitmap frame, int frameNumber, boolean succeeded);
}
