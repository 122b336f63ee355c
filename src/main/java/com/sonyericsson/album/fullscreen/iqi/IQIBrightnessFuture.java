package com.sonyericsson.album.fullscreen.iqi;

import android.graphics.Bitmap;

import com.prirevik.tile.imageinfo.IImageInfoRequester;
import com.prirevik.tile.imageinfo.ImageInfoProvider;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link Future} for asynchronous retrieval of an IQI brightness index.
 */
public class IQIBrightnessFuture implements Future<Float> {

    /**
     * Sentinel for "no brightness"; get() returns it after cancel or when no request was made.
     */
    private static final float NO_BRIGHTNESS = -1.0f;

    private volatile Float mBrightness = NO_BRIGHTNESS;
    private volatile boolean mCancelled = false;
    private final Object mGuard = new Object();
    /**
     * Starts true, so a future that was never requested reports done and get() returns
     * NO_BRIGHTNESS without blocking.
     */
    private boolean mHaveBrightness = true;
    private boolean mTimedOut = false;

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only the first cancel returns true until requestBrightness clears mCancelled. Waiters
        // wake and return NO_BRIGHTNESS.
        if (!mCancelled) {
            synchronized (mGuard) {
                mCancelled = true;
                mBrightness = NO_BRIGHTNESS;
                mHaveBrightness = true;
                mTimedOut = false;
                mGuard.notifyAll();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public boolean isDone() {
        return mHaveBrightness;
    }

    @Override
    public Float get() throws InterruptedException, ExecutionException {
        synchronized (mGuard) {
            while (!mTimedOut && !mHaveBrightness) {
                mGuard.wait();
            }
        }
        // After an earlier timed get gave up, this also returns 0.5 until a new request or cancel
        // resets mTimedOut.
        return mTimedOut ? 0.5f : mBrightness;
    }

    @Override
    public Float get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        synchronized (mGuard) {
            while (!mTimedOut && !mHaveBrightness) {
                // A timeout below one millisecond converts to 0; no wait is done then, since
                // wait(0) would block until notified.
                long millis = unit.toMillis(timeout);
                if (millis > 0) {
                    mGuard.wait(millis);
                }
                if (!mHaveBrightness) {
                    // On timeout, 0.5 is returned instead of throwing TimeoutException.
                    mTimedOut = true;
                }
            }
        }
        return mTimedOut ? 0.5f : mBrightness;
    }

    /**
     * Requests a brightness index from the supplied {@link ImageInfoProvider}.
     * @param imageKey The key identifying the image.
     * @param bitmap The bitmap to use for calculations.
     * @param provider The image info provider to use.
     * @param requester The requester that should handle the response.
     */
    public void requestBrightness(int imageKey, Bitmap bitmap,
            ImageInfoProvider provider, IImageInfoRequester requester) {
        // Flags are reset before the provider is called, so a result delivered during the call is
        // not overwritten by the reset.
        synchronized (mGuard) {
            mCancelled = false;
            mHaveBrightness = false;
            mTimedOut = false;
        }
        provider.requestBrightnessIndex(imageKey, bitmap, requester);
    }

    /**
     * Handles the response from the {@link ImageInfoProvider}.
     * @param brightnessIndex The brightness index to pass.
     */
    public void handleBrightnessResult(float brightnessIndex) {
        synchronized (mGuard) {
            // Stored even if cancel ran first, replacing NO_BRIGHTNESS.
            mBrightness = brightnessIndex;
            mHaveBrightness = true;
            mGuard.notifyAll();
        }
    }

}
