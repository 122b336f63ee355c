package com.sonyericsson.album.view3d;

import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.render.ScenicEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of all instances of {@link SurfaceTextureHelper} for
 * management purposes.
 */
public class SurfaceTextureManager {
    private final ScenicEngine mEngine;
    /**
     * Weak references do not keep helpers alive. Cleared entries are pruned in invalidate and
     * remove.
     */
    private final List<WeakReference<SurfaceTextureHelper>> mSurfaces =
        new ArrayList<WeakReference<SurfaceTextureHelper>>();

    /**
     * Creates an instance.
     * @param engine The scenic engine to use.
     */
    public SurfaceTextureManager(ScenicEngine engine) {
        mEngine = engine;
    }

    /**
     * Creates an instance of {@link SurfaceTextureHelper}.
     * @param texture The texture to be used on the scenic engine.
     * @param listener The listener to be called.
     * @return A SurfaceTextureHelper instance that has not
     * been released and is associated with the texture.
     */
    public synchronized SurfaceTextureHelper create(TextureRef texture,
            SurfaceTextureHelper.Listener listener) {
        SurfaceTextureHelper surface = new SurfaceTextureHelper(this, mEngine, texture, listener);
        mSurfaces.add(new WeakReference<SurfaceTextureHelper>(surface));
        return surface;
    }

    /**
     * Invalidates all surfaces managed by this object.
     * This means that all surface data has been lost.
     */
    public synchronized void invalidate() {
        // The index advances only when no entry was removed, so the element shifted into slot i is
        // not skipped.
        for (int i = 0; i < mSurfaces.size();) {
            SurfaceTextureHelper helper = mSurfaces.get(i).get();
            if (helper != null) {
                helper.invalidate();
                ++i;
            } else {
                mSurfaces.remove(i);
            }
        }
    }

    /**
     * Destroys and releases all held resource.
     */
    public synchronized void destroy() {
        while (!mSurfaces.isEmpty()) {
            // Each entry is removed before release. release() calls back into remove(), which
            // re-enters this monitor on the same thread. Each helper gets one release, whatever
            // its count.
            SurfaceTextureHelper helper = mSurfaces.remove(0).get();
            if (helper != null) {
                helper.release();
            }
        }
    }

    synchronized void remove(SurfaceTextureHelper surfaceTextureHelper) {
        int i = 0;
        while (i < mSurfaces.size()) {
            SurfaceTextureHelper other = mSurfaces.get(i).get();
            // Drops every entry for this helper and any cleared entries in the same pass.
            if (other == null || other == surfaceTextureHelper) {
                mSurfaces.remove(i);
            } else {
                i++;
            }
        }
    }
}
