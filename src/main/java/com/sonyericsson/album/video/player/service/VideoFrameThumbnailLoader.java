/*
 * Loads one still frame of a video on a background thread and lets another thread wait for the
 * result. start records the URI and launches the load. getThumbnail blocks on a one-shot latch for
 * up to 30 seconds, and only when asked for that same URI. The frame size is shrunk to fit within
 * Full HD divided by a scale read from resources, keeping the aspect ratio.
 */
package com.sonyericsson.album.video.player.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.bitmapmanager.BitmapLoadOption;
import com.sonyericsson.album.video.bitmapmanager.IAsyncLoader;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.media.VideoFrameLoader;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoFrameThumbnailLoader {
    private static final int FULL_HD_WIDTH_1920 = 1920;
    private static final int FULL_HD_HEIGHT = 1080;

    private Bitmap mThumbnail;
    private Context mContext;
    private Uri mVideoUri;
    /**
     * Counted down once after the background load returns. The latch is never recreated, so after
     * it has been released a second start on the same instance does not make getThumbnail wait
     * again.
     */
    private CountDownLatch mLatch = new CountDownLatch(1);

    /**
     * When metadata, context or the URI is null, no thread is started. In the null-URI case
     * mVideoUri becomes null, so getThumbnail then returns null at once.
     */
    public void start(VideoMetadata metadata, Context context) {
        if (metadata == null) {
            return;
        }
        if (context == null) {
            return;
        }
        mContext = context;
        mVideoUri = metadata.getUri();
        if (mVideoUri == null) {
            return;
        }
        final int videoWidth = metadata.getWidth();
        final int videoHeight = metadata.getHeight();
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadVideoFrame(mVideoUri, videoWidth, videoHeight);
                // Counted down whether or not a frame was produced, including when loadVideoFrame
                // returns early on a bad size.
                mLatch.countDown();
            }
        }).start();
    }

    /**
     * Returns null without waiting for a different or null URI. After a timeout or an interrupt it
     * returns whatever mThumbnail holds, which may still be null.
     */
    public Bitmap getThumbnail(Uri videoUri) {
        if (mVideoUri != null && mVideoUri.equals(videoUri)) {
            try {
                mLatch.await(30000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger.w("Interrupted", e);
            }
            return mThumbnail;
        }
        return null;
    }

    private void loadVideoFrame(Uri videoUri, int videoWidth, int videoHeight) {
        // A zero or unknown size loads nothing and leaves mThumbnail null.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        int thumbnailScale = mContext.getResources().getInteger(R.integer.thumbnail_scale);
        int maxWidth = FULL_HD_WIDTH_1920 / thumbnailScale;
        int maxHeight = FULL_HD_HEIGHT / thumbnailScale;

        if (videoWidth > maxWidth || videoHeight > maxHeight) {
            int width = videoWidth;
            int height = videoHeight;
            // Cross-multiplying compares the aspect ratios without division. For example, with a
            // scale of 2 the box is 960x540; a 1920x800 video gives wRatio 1036800 > hRatio
            // 768000, so width is the limit: height = 768000 / 1920 = 400 and width = 960.
            int wRatio = width * maxHeight;
            int hRatio = height * maxWidth;
            if (wRatio > hRatio) {
                height = hRatio / width;
                width = maxWidth;
            } else {
                width = wRatio / height;
                height = maxHeight;
            }
            videoWidth = width;
            videoHeight = height;
        }

        BitmapLoadOption option = createBitmapLoadOption(videoWidth, videoHeight);
        VideoFrameLoader loader = VideoFrameLoader.create(mContext, videoUri);
        loader.loadBitmap(videoUri, null, option, 0, new IAsyncLoader.Callback() {
            @Override
            public void onLoaded(Object loaderId, Bitmap thumbnail) {
                // Set from the loader's callback, and read by getThumbnail once the latch is
                // released.
                mThumbnail = thumbnail;
            }
        }, null);
        loader.destroy(null);
    }

    private static BitmapLoadOption createBitmapLoadOption(int videoWidth,
            int videoHeight) {
        BitmapLoadOption option = new BitmapLoadOption.Builder(videoWidth, videoHeight)
                .build();
        return option;
    }
}
