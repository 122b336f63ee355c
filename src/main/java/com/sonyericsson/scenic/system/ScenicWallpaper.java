package com.sonyericsson.scenic.system;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sonyericsson.scenic.system.helpers.ScenicEGLConfigChooser;
import com.sonyericsson.scenic.system.helpers.ScenicView;

/**
 * An abstract {@link WallpaperService} for rendering to surfaces.
 */
public abstract class ScenicWallpaper extends WallpaperService {

    /**
     * Each call builds a new engine with its own ScenicView. The wallpaper framework may create
     * more than one engine per service, for example a preview alongside the active one.
     */
    @Override
    public Engine onCreateEngine() {
        return new ScenicGLWallpaperEngine();
    }

    /**
     * Creates the {@link ScenicEGLConfigChooser} that this {@link ScenicWallpaper} requires.
     * The config determines what EGL needs, such as which RGBA values to use,
     * what depth buffer etc and is caller dependent.
     * @return The {@link ScenicEGLConfigChooser}
     */
    protected abstract ScenicEGLConfigChooser createEGLConfigChooser();

    /**
     * Creates the {@link ScenicApp} that this {@link ScenicWallpaper} contains.
     * @param scenicView The ScenicView that the ScenicWallpaper contain as its internal view.
     * @return An implementation of {@link ScenicApp}.
     */
    protected abstract ScenicApp createScenicApplication(ScenicGLSurfaceView scenicView);

    /**
     * Wallpaper engine that forwards its events to a {@link ScenicView}.
     */
    public class ScenicGLWallpaperEngine extends Engine {
        /**
         * Set in onCreate, which the wallpaper framework calls before the other engine callbacks.
         * Every handler below uses it without a null check.
         */
        private ScenicView mView;

        public ScenicGLWallpaperEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            mView = new SView(surfaceHolder);
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            // Only apps implementing ScenicWallpaperApp receive commands. For others the Engine
            // default result is returned.
            ScenicApp scenicApp = mView.getApp();
            if (scenicApp instanceof ScenicWallpaperApp) {
                return ((ScenicWallpaperApp)scenicApp).onCommand(action, x, y, z, extras, resultRequested);
            } else {
                return super.onCommand(action, x, y, z, extras, resultRequested);
            }
        }

        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
            // Apps that are not ScenicWallpaperApp ignore size changes.
            ScenicApp scenicApp = mView.getApp();
            if (scenicApp instanceof ScenicWallpaperApp) {
                ((ScenicWallpaperApp)scenicApp).onDesiredSizeChanged(desiredWidth, desiredHeight);
            }
        }

        @Override
        public void onDestroy() {
            mView.destroy();
            // To stop unnecessary calls etc.
            mView.onDetachedFromWindow();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            ScenicApp scenicApp = mView.getApp();
            if (scenicApp instanceof ScenicWallpaperApp) {
                ((ScenicWallpaperApp)scenicApp).onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mView.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            mView.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            mView.surfaceDestroyed(holder);
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            // Marks the frame dirty so the next frame is rendered instead of being skipped as
            // non-dirty.
            mView.getEngine().setFrameDirty();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            mView.dispatchTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Visibility drives pause and resume, in place of Activity lifecycle callbacks.
            if (!visible) {
                mView.onPause();
            } else {
                mView.onResume();
            }
        }
    }

    /**
     * A {@link ScenicView} that delegates its factory methods to the enclosing wallpaper.
     */
    private class SView extends ScenicView {

        public SView(SurfaceHolder surfaceHolder) {
            // Uses the wallpaper service as context and the engine's SurfaceHolder instead of a
            // surface owned by the view.
            super(ScenicWallpaper.this, surfaceHolder);
        }

        @Override
        protected ScenicEGLConfigChooser createEGLConfigChooser() {
            // Forwarded so that subclasses of ScenicWallpaper supply the EGL config and the app.
            return ScenicWallpaper.this.createEGLConfigChooser();
        }

        @Override
        protected ScenicApp createScenicApplication(ScenicGLSurfaceView scenicView) {
            return ScenicWallpaper.this.createScenicApplication(scenicView);
        }

    }
}
