/*
 * Reports, per input stream, whether an animated image finished loading or failed.
 */
package com.sonyericsson.album.animatedimage;

import java.io.InputStream;

public interface AnimatedImageListener {
    void onAnimatedImageLoaded(InputStream is, AnimatedImage image);
    void onAnimatedImageFailed(InputStream is);
}
