package com.sonyericsson.album.view3d;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.texture.Texture;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.opengles.GL10;

/**
 * Manages a {@link SurfaceTexture} associated with a
 * {@link TextureRef} so that the texture can be used by a
 * canvas to draw 2D content.
 */
public class SurfaceTextureHelper {
    private final Listener mListener;
    /**
     * A fair, reentrant lock shared by drawing, frame updates and release. Reentrancy lets
     * getSurfaceTexture run while a drawer holds it.
     */
    private final Lock mLock = new ReentrantLock(true);
    private final TextureRef mTexture;
    private final Matrix4 mTextureMatrix = new Matrix4().setIdentity();
    private final ScenicEngine mEngine;
    private final SurfaceTextureManager mManager;

    /**
     * Starts at 1 for the creator and rises with each addRef. release() and invalidate() each drop
     * one. Resources are freed at zero, and from then on addRef fails.
     */
    private int mRefCount = 1;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private SurfaceTextureHelper.SurfaceTextureData mData;
    private Integer mWidth;
    private Integer mHeight;

    /**
     * Creates a surface texture helper.
     * @param manager The texture manager for this instance.
     * @param engine The engine to use.
     * @param texture  The texture to use for drawing.
     * @param listener The listener of surface texture.
     */
    public SurfaceTextureHelper(SurfaceTextureManager manager, ScenicEngine engine,
                TextureRef texture, Listener listener) {
        // This helper holds its own texture reference, dropped when the count reaches zero.
        mTexture = Ref.incRef(texture);
        mListener = listener;
        mManager = manager;
        mEngine = engine;
        int id = mEngine.getTextureId(mTexture.get());
        mSurfaceTexture = new SurfaceTexture(id);

        mData = new SurfaceTextureData(mSurfaceTexture);

        Texture scenicTexture = mTexture.get();
        scenicTexture.setData(mData);
        // External OES textures take no mipmaps and only linear or nearest filtering with
        // clamp-to-edge wrap, hence these settings.
        scenicTexture.setTarget(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        scenicTexture.setGenerateMipmap(false);
        scenicTexture.setMinFilter(GL10.GL_LINEAR);
        scenicTexture.setMagFilter(GL10.GL_LINEAR);
        scenicTexture.setWrapMode(GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
        scenicTexture.setFormat(GL10.GL_RGBA);
        scenicTexture.setTexelType(GL10.GL_UNSIGNED_BYTE);
    }

    /**
     * Locks access to this surface texture helper.
     */
    public void lock() {
        mLock.lock();
    }

    /**
     * Unlocks access to this surface texture helper.
     */
    public void unlock() {
        mLock.unlock();
    }

    /**
     * Gets the texture associated with this surface texture helper.
     * @return The texture.
     */
    public TextureRef getTexture() {
        return mTexture;
    }

    /**
     * Sets the dirty flag of the associated texture.
     * @param dirty True if pixels have been changed.
     */
    public void setDirty(boolean dirty) {
        mTexture.get().setPixelsDirty(dirty);
    }

    /**
     * Gets or creates a surface.
     * @return The surface.
     */
    public Surface getOrCreateSurface() {
        if (mSurface == null) {
            // Not locked here; callers such as the drawer already hold the lock. After resources
            // are freed, a new Surface is built over a recreated SurfaceTexture.
            mSurface = new Surface(getSurfaceTexture());
        }
        return mSurface;
    }

    /**
     * Releases resources used by this helper.
     */
    public void release() {
        mLock.lock();
        try {
            releaseResources();
        } finally {
            mLock.unlock();
        }
        // The helper is unregistered from the manager on every call, whatever count remains.
        mManager.remove(this);
    }

    /**
     * Sets the default buffer size of the surface texture.
     * @param width The new width.
     * @param height The new height.
     */
    public void setDefaultBufferSize(int width, int height) {
        // The null checks come first so unboxing never throws on the first call. Repeating the
        // same size, such as 512x256 twice, skips the buffer resize.
        if (mWidth != null && mHeight != null && mWidth == width && mHeight == height) {
            return;
        }
        mWidth = width;
        mHeight = height;
        getSurfaceTexture().setDefaultBufferSize(width, height);
    }

    /**
     * Gets the current transform matrix to be applied to the texture coordinates.
     * @param outMatrix A matrix that should receive the current transform.
     */
    public void getTransformMatrix(Matrix4 outMatrix) {
        mLock.lock();
        try {
            outMatrix.set(mTextureMatrix);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Adds a reference to this texture helper. This requires a call to
     * {@link #release()} later on.
     * @return True on success, false if the helper has been invalidated.
     */
    public boolean addRef() {
        mLock.lock();
        try {
            if (mRefCount == 0) {
                return false;
            }
            ++mRefCount;
        } finally {
            mLock.unlock();
        }
        return true;
    }

    /**
     * Drops one reference like release(), but the helper stays registered with the manager.
     */
    void invalidate() {
        mLock.lock();
        try {
            releaseResources();
        } finally {
            mLock.unlock();
        }
    }

    private void releaseResources() {
        // Cleanup runs only on the step to exactly zero. Extra calls push the count below zero,
        // which onFrameAvailableMainThread treats as inactive.
        --mRefCount;
        if (mRefCount == 0) {
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            if (mData != null) {
                mData.invalidate();
                mData = null;
            }
            Ref.decRef(mTexture);
        }
    }

    private SurfaceTexture getSurfaceTexture() {
        Texture texture = mTexture.get();
        // The id is fetched outside the lock. If the SurfaceTexture was released, a new one is
        // made on that id and installed as the texture's data.
        int id = mEngine.getTextureId(texture);
        mLock.lock();
        try {
            if (mSurfaceTexture == null) {
                mSurfaceTexture = new SurfaceTexture(id);
                mData = new SurfaceTextureHelper.SurfaceTextureData(mSurfaceTexture);
                texture.setData(mData);
            }
            return mSurfaceTexture;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * {@link TextureData} implementation for surface texture contents.
     */
    private class SurfaceTextureData implements TextureData, SurfaceTexture.OnFrameAvailableListener {

        private SurfaceTexture mTex;
        private MainThreadTextureLoader mTextureLoader;

        /**
         * Creates an instance.
         * @param tex The texture.
         */
        public SurfaceTextureData(SurfaceTexture tex) {
            mTex = tex;
            mTex.setOnFrameAvailableListener(this);
            mTextureLoader = new MainThreadTextureLoader(this);
        }

        /**
         * Marks the surface texture as invalid.
         */
        public void invalidate() {
            // After this, loadTextureData no longer latches frames from the released
            // SurfaceTexture.
            mTex = null;
        }

        @Override
        public void loadTextureData(TextureLoaderContext ctx) {
            boolean updated = false;
            mLock.lock();
            try {
                try {
                    if (mTex != null) {
                        mTex.updateTexImage();
                        // The transform is written straight into the shared matrix, which is read
                        // under the same lock in getTransformMatrix.
                        mTex.getTransformMatrix(mTextureMatrix.getValues());

                        // A y scale of -1 combined with a y shift of -1 flips the vertical axis of
                        // the SurfaceTexture's transform.
                        mTextureMatrix.scale(1f, -1f, 1f);
                        mTextureMatrix.translate(0f, -1f, 0f);
                        updated = true;
                    }
                } catch (IllegalStateException e) {
                    // Simply ignore this IllegalStateException, the context can be lost.
                } catch (Exception e) {
                    Logger.w("Update texture image.", e);
                }
                // Runs even when no frame was latched or the update threw, so every load request
                // finishes and the matrix is always published.
                ctx.loadNoData();
                mTexture.setTextureMatrix(mTextureMatrix);
            } finally {
                mLock.unlock();
            }
            if (updated) {
                // The listener runs outside the lock, and only after a frame was actually latched.
                mListener.onSurfaceTextureLoaded(mTexture);
            }
        }

        /**
         * Handles a new frame on the main thread.
         * @param surfaceTexture The surface texture.
         */
        public void onFrameAvailableMainThread(SurfaceTexture surfaceTexture) {
            mLock.lock();
            try {
                // Frames arriving after the resources were freed are ignored.
                if (mRefCount <= 0) {
                    // No longer active.
                    return;
                }
                Texture texture = mTexture.get();
                if (texture == null) {
                    return;
                }
                texture.setPixelsDirty(true);

                // Skip rendering if the engine is in the stopped state, or have a different surface texture.
                if (!mEngine.isAlive() || mSurfaceTexture != surfaceTexture) {
                    return;
                }

                // Force render a frame.
                mEngine.loadTexture(texture);
            } finally {
                mLock.unlock();
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Forward to the main thread.
            mTextureLoader.obtainMessage(0, surfaceTexture).sendToTarget();
        }
    }

    private static class MainThreadTextureLoader extends Handler {

        private WeakReference<SurfaceTextureData> mSth;

        public MainThreadTextureLoader(SurfaceTextureData sth) {
            // Always bound to the main looper, whatever thread builds it. The weak reference lets
            // queued messages outlive discarded data without keeping it reachable.
            super(Looper.getMainLooper());
            mSth = new WeakReference<SurfaceTextureData>(sth);
        }

        @Override
        public void handleMessage(Message msg) {
            SurfaceTextureData sth = mSth.get();
            if (sth == null) {
                return;
            }
            sth.onFrameAvailableMainThread((SurfaceTexture) msg.obj);
        }
    }

    /**
     * Listener for events from {@link SurfaceTextureHelper}.
     */
    public interface Listener {
        /**
         * Called when a new texture has been rendered.
         * @param texture The texture ref with the rendered content.
         */
        void onSurfaceTextureLoaded(TextureRef texture);
    }
}
