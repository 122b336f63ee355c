/*
 * Describes a multi-frame image that is loaded asynchronously from a stream and then decoded frame
 * by frame into a caller-owned bitmap. prefetchFrame lets a frame be prepared before
 * readPrefetchedFrame is called for it.
 */
package com.sonyericsson.album.animatedimage;

import android.graphics.Bitmap;

import com.sonyericsson.album.ui.banner.FlowControl;

import java.io.InputStream;

public interface AnimatedImage {
    FlowControl.Direction getAnimationDirection();
    int getDelay(int frame);
    int getFrameCount();
    int getWidth();
    int getHeight();
    boolean isLooping();
    void load(InputStream inputStream, int imageSize, AnimatedImageListener listener);
    void close();

    void readFrame(Bitmap target, AnimatedFrameListener listener, int frame);
    void readFrame(Bitmap target, int frame);
    void prefetchFrame(int frame);
    void readPrefetchedFrame(Bitmap target, AnimatedFrameListener listener, int frame);

}
