package com.sonyericsson.album.video.player.controller;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.player.engine.IMediaPlayerEngine;

/**
 * Helper class that makes safe caller of setDisplay().
 * After surface destruction, setDisplay(null) is called but setDisplay(surfaceInstance)
 * is not allowed.
 */
public class SetDisplaySafeCaller implements SurfaceHolder.Callback {

    private final SurfaceHolder mSurfaceHolder;

    /**
     * Set to true only in the constructor; surfaceCreated leaves it unchanged. After
     * surfaceDestroyed this instance therefore always passes null.
     */
    private boolean mIsSurfaceValid;

    /**
     * Constructor.
     * Check current surface and register this instance as callback.
     *
     * @param surfaceHolder The {@link SurfaceHolder} to do safe setDisplay().
     */
    public SetDisplaySafeCaller(final SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
        // With a null holder, no callback is registered and the flag stays false, so setDisplay
        // always passes null.
        if (mSurfaceHolder != null) {
            // The callback is registered before validity is read, so a destroy after this point
            // still clears the flag.
            mSurfaceHolder.addCallback(this);

            // Does not call directly onSurfaceCreated()
            Surface surface = mSurfaceHolder.getSurface();
            if (surface != null) {
                mIsSurfaceValid = surface.isValid();
            }
        }
    }

    /**
     * This calls {@link IMediaPlayerEngine#setDisplay} in thread safe manner.
     *
     * Only when the current surface valid, given value can be set.
     * Otherwise, null is set to prevent exception that throws when setDisplay(surface)
     * for destroyed surface.
     *
     * @param mediaPlayerEngine The {@link IMediaPlayerEngine} instance to be set.
     */
    public synchronized void setDisplay(final IMediaPlayerEngine mediaPlayerEngine) {
        if (mediaPlayerEngine == null) {
            return;
        }
        // This method is synchronized with surfaceDestroyed, so the flag cannot change between
        // this check and the setDisplay call.
        if (mIsSurfaceValid) {
            mediaPlayerEngine.setDisplay(mSurfaceHolder);
        } else {
            mediaPlayerEngine.setDisplay(null);
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format,
            final int width, final int height) {
    }

    @Override
    public synchronized void surfaceDestroyed(final SurfaceHolder holder) {
        mIsSurfaceValid = false;
    }

    /**
     * Get the validity of current surface.
     * @return true if surface is valid, otherwise false.
     */
    public synchronized boolean isSurfaceValid() {
        return mIsSurfaceValid;
    }
}
