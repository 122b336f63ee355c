/*
 * Forwards load results to one AnimatedImageListener on the main thread, so code running on other
 * threads can report success or failure. Each call posts one Runnable, and the listener runs later
 * in posting order.
 */
package com.sonyericsson.album.animatedimage;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public class AnimationCallbackHelper {
    /**
     * Bound to the main looper when the object is built, so callbacks run on the UI thread
     * whichever thread calls the post methods.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AnimatedImageListener mListener;

    public AnimationCallbackHelper(AnimatedImageListener listener) {
        mListener = listener;
    }

    public void postFailureToMain(final InputStream is) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAnimatedImageFailed(is);
            }
        });
    }

    public void postOnImageLoadedToMain(final InputStream is, final AnimatedImage image) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAnimatedImageLoaded(is, image);
            }
        });
    }
}
