package com.sonyericsson.album.view3d;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.graphicsdata.texture.NoTextureData;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.texture.Texture;

import java.lang.ref.WeakReference;

/**
 * Manages a {@link SurfaceTextureHelper} used to draw into
 * a texture.
 */
public class SurfaceTextureDrawer implements SurfaceTextureHelper.Listener {

    private final Paint mPaint = new Paint();
    private final Matrix mMatrix = new Matrix();
    private final ScenicEngine mEngine;
    private final Listener mListener;
    /**
     * The external OES target lets this texture take SurfaceTexture frames. It holds NoTextureData
     * until a helper installs its own data.
     */
    private final TextureRef mTexture = new TextureRef(new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES));
    private final Rect mClipRect = new Rect();
    private final SurfaceTextureManager mSurfaceTextureManager;

    private SurfaceTextureHelper mSurfaceTextureHelper;
    private Canvas mDrawCanvas;
    private int mSaved;
    private volatile boolean mIsAlive = true;
    private volatile boolean mIsLocked = false;

    /**
     * Creates a SurfaceTextureDrawer.
     * @param listener The listener to be called when there are new pixels to be rendered.
     * @param engine The engine to be used to load textures.
     * @param surfaceTextureManager Surface texture management.
     */
    public SurfaceTextureDrawer(Listener listener, ScenicEngine engine,
            SurfaceTextureManager surfaceTextureManager) {
        mListener = listener;
        mEngine = engine;
        // With CLEAR, drawPaint in canvasInitDraw wipes the canvas to transparent at the start of
        // each frame.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mTexture.get().setData(new NoTextureData());
        mSurfaceTextureManager = surfaceTextureManager;
    }

    /**
     * Call before drawing into the texture.
     * @param width The width of the canvas.
     * @param height The height of the canvas.
     * @return True if it is ok to draw, false otherwise.
     */
    public boolean beginDraw(int width, int height) {
        // After release this returns false, so callers must skip drawing and endDraw.
        if (!mIsAlive) {
            Logger.w("Drawing after release.");
            return false;
        }

        if (mSurfaceTextureHelper == null) {
            // Created lazily on first draw. The WeakHandler passed as listener holds this drawer
            // only weakly.
            mSurfaceTextureHelper = mSurfaceTextureManager.create(mTexture, new WeakHandler(this));
        }

        // Repeated calls with the same size do nothing inside the helper.
        mSurfaceTextureHelper.setDefaultBufferSize(width, height);

        Texture texture = mTexture.get();
        texture.setWidth(width);
        texture.setHeight(height);

        // On a true return the helper lock stays held until endDraw. Every failure path unlocks
        // before returning or rethrowing, so endDraw must follow only a true return.
        mSurfaceTextureHelper.lock();
        boolean ok = true;
        mIsLocked = true;
        try {
            Surface surface = mSurfaceTextureHelper.getOrCreateSurface();
            if (surface != null) {
                try {
                    mClipRect.set(0, 0, width, height);
                    mDrawCanvas = surface.lockCanvas(mClipRect);
                    canvasInitDraw(mDrawCanvas);
                } catch (IllegalArgumentException e) {
                    mDrawCanvas = null;
                    ok = false;
                    Logger.e("Locking surface texture canvas", e);
                } catch (Surface.OutOfResourcesException e) {
                    mDrawCanvas = null;
                    ok = false;
                    Logger.e("Locking surface texture canvas", e);
                }
            } else {
                ok = false;
            }
        } catch (Throwable e) {
            mIsLocked = false;
            mSurfaceTextureHelper.unlock();
            throw e;
        }
        if (!ok) {
            mIsLocked = false;
            mSurfaceTextureHelper.unlock();
        }
        return ok;
    }

    /**
     * Call after all drawing into the associated texture is done.
     */
    public void endDraw() {
        if (!mIsAlive) {
            Logger.w("Drawing after release.");
            return;
        }
        // The finally block unlocks even if posting the canvas throws.
        try {
            if (mDrawCanvas != null) {
                canvasFinishDraw(mDrawCanvas);
                Surface surface = mSurfaceTextureHelper.getOrCreateSurface();
                surface.unlockCanvasAndPost(mDrawCanvas);
            }
            mDrawCanvas = null;
        } finally {
            mIsLocked = false;
            mSurfaceTextureHelper.unlock();
        }
        // Called outside the helper lock. It also runs when no canvas was locked.
        mEngine.loadTexture(mTexture.get());
    }

    /**
     * Return the texture associated with this object.
     * This texture has external texture data.
     * @return The {@link Texture} object associated with this
     * surface texture drawer.
     */
    public TextureRef getSharedTexture() {
        return mTexture;
    }

    /**
     * Sets the matrix to be used for drawing into the
     * surface.
     * @param matrix The matrix to use.
     */
    public void setMatrix(Matrix matrix) {
        mMatrix.set(matrix);
    }

    @Override
    public void onSurfaceTextureLoaded(TextureRef texture) {
        mListener.onSurfaceTextureDrawn(texture);
    }

    /**
     * Call when done using this texture.
     * Make sure no drawing is in progress before calling this.
     */
    public void release() {
        if (!mIsAlive) {
            Logger.w("Release called twice.");
            return;
        }
        // Releasing mid-draw is only logged; the helper is still released.
        if (mIsLocked) {
            Logger.w("Release called when locked.");
        }
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.release();
            mSurfaceTextureHelper = null;
        }
        mIsAlive = false;
    }

    /**
     * Gets the canvas active while drawing.
     * @return A valid canvas object if the drawing is in progress.
     */
    public Canvas getCanvas() {
        return mDrawCanvas;
    }

    private void canvasInitDraw(Canvas canvas) {
        // Saving before setMatrix lets canvasFinishDraw restore the canvas to its state before the
        // matrix was applied.
        mSaved = canvas.save();
        canvas.setMatrix(mMatrix);
        canvas.drawPaint(mPaint);
    }

    private void canvasFinishDraw(Canvas canvas) {
        canvas.restoreToCount(mSaved);
    }

    /**
     * Holds the drawer weakly, so a helper that outlives the drawer does not keep it reachable.
     * The handler runs on the looper of the thread that called beginDraw.
     */
    private static class WeakHandler extends Handler implements
            SurfaceTextureHelper.Listener {

        private final WeakReference<SurfaceTextureDrawer> mDrawer;

        public WeakHandler(SurfaceTextureDrawer drawer) {
            mDrawer = new WeakReference<SurfaceTextureDrawer>(drawer);
        }

        @Override
        public void handleMessage(Message msg) {
            TextureRef texture = (TextureRef) msg.obj;
            SurfaceTextureDrawer drawer = mDrawer.get();
            if (drawer != null) {
                drawer.onSurfaceTextureLoaded(texture);
            }
            // The reference taken when posting is always dropped, even if the drawer has been
            // collected.
            Ref.decRef(texture);
        }

        @Override
        public void onSurfaceTextureLoaded(TextureRef texture) {
            // The reference keeps the texture alive while the message waits in the queue;
            // handleMessage releases it.
            Ref.incRef(texture);
            obtainMessage(0, texture).sendToTarget();
        }
    }

    /**
     * Listener for draw events on surface texture.
     */
    public interface Listener {
        /**
         * Called when a new texture has been rendered.
         * @param texture The texture ref with the rendered content.
         */
        void onSurfaceTextureDrawn(TextureRef texture);
    }
}
