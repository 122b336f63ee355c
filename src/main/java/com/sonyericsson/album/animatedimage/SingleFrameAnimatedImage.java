/*
 * Presents one decoded still image through the AnimatedImage contract so it can play like an
 * animation. It reports 30 frames with a delay of 30 each, about 900 ms in all when the delay is
 * used as milliseconds, and plays forward once without looping. Every frame read copies the same
 * pixels into the target bitmap, and frame numbers are ignored. load ignores its stream and
 * reports success on the main thread, passing a null stream.
 */
package com.sonyericsson.album.animatedimage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.album.ui.banner.FlowControl;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.BitmapConverter;

import java.io.InputStream;

public class SingleFrameAnimatedImage implements AnimatedImage {

    private static final int FRAME_DELAY = 30;
    private static final int REPEAT_COUNT = 30;

    private final DecodedImage mImage;

    public SingleFrameAnimatedImage(DecodedImage image) {
        mImage = image;
    }

    @Override
    public FlowControl.Direction getAnimationDirection() {
        return FlowControl.Direction.FORWARD;
    }

    @Override
    public int getDelay(int frame) {
        return FRAME_DELAY;
    }

    @Override
    public int getFrameCount() {
        return REPEAT_COUNT;
    }

    @Override
    public int getHeight() {
        return mImage.getHeight();
    }

    @Override
    public int getWidth() {
        return mImage.getWidth();
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public void load(InputStream inputStream, int imageSize, final AnimatedImageListener listener) {
        // Posting, instead of calling directly, delivers the callback on the main thread and only
        // after load has returned.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAnimatedImageLoaded(null, SingleFrameAnimatedImage.this);
            }
        });
    }

    @Override
    public void close() {
        // No internal state, so nothing to do.
    }

    @Override
    public void readFrame(Bitmap target, AnimatedFrameListener listener, int frame) {
        // The frame index and the listener are ignored. The copy happens synchronously on the
        // calling thread.
        blit(target);
    }

    @Override
    public void readFrame(Bitmap target, int frame) {
        blit(target);
    }

    @Override
    public void prefetchFrame(int frame) {

    }

    @Override
    public void readPrefetchedFrame(Bitmap target, AnimatedFrameListener listener, int frame) {
        blit(target);
    }

    /**
     * Maps the full source rectangle, at the decoded image's own size, onto the full target
     * rectangle starting at 0,0.
     */
    private void blit(Bitmap target) {
        BitmapConverter.blit(mImage.getData(), 0, 0, getWidth(), getHeight(), 0.0F, target, 0, 0, target.getWidth(),
                target.getHeight(), false);
    }
}
