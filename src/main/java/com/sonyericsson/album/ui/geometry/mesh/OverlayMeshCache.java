package com.sonyericsson.album.ui.geometry.mesh;

import com.sonyericsson.album.ui.badges.BadgeOverlaySystem;
import com.sonyericsson.scenic.geometry.VertexBuffer;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Class for caching OverlayMesh instances.
 */
public class OverlayMeshCache {

    private final VertexBuffer mBaseVertexBuffer;
    /**
     * The cache holds every live mesh by badge mask, whether in use or pooled. The pool holds
     * meshes with zero references, oldest release first.
     */
    private final HashMap<Integer, OverlayMesh> mCache = new HashMap<Integer, OverlayMesh>();
    private final ArrayDeque<OverlayMesh> mPool = new ArrayDeque<OverlayMesh>();
    private final BadgeOverlaySystem mBadgeOverlaySystem;

    /**
     * Constructor for this cache.
     */
    public OverlayMeshCache(BadgeOverlaySystem badgeOverlaySystem) {
        mBadgeOverlaySystem = badgeOverlaySystem;
        // A single base buffer is shared by all meshes this cache creates.
        mBaseVertexBuffer = OverlayMesh.createBaseVertexBuffer();
    }

    /**
     * Retrieve an overlay mesh.
     * Invoke {@link #releaseMesh(OverlayMesh)} to make it available for reuse.
     * The cache can also be {@link #reset() reset} which will release all meshes
     * that are currently in reserve.
     *
     * @param overlayId badge mask of the mesh, also used as cache key.
     * @return An OverlayMesh with UVs for the requested overlay.
     */
    public OverlayMesh getOverlayMesh(int overlayId) {
        OverlayMesh mesh = mCache.get(overlayId);
        if (mesh == null) {
            if (!mPool.isEmpty()) {
                // Reuses the mesh released longest ago. Its old key is dropped so no lookup
                // returns it under the former mask.
                mesh = mPool.removeFirst();
                mCache.remove(mesh.mCacheKey);
            } else {
                mesh = new OverlayMesh(mBaseVertexBuffer, mBadgeOverlaySystem);
            }
            mesh.setup(overlayId);
            mesh.mCacheKey = overlayId;
            mCache.put(overlayId, mesh);
        } else if (mesh.mRefCount == 0){
            // A cached mesh with no users is taken out of the pool so it cannot be recycled while
            // in use.
            mPool.remove(mesh);
        }
        mesh.mRefCount++;
        return mesh;
    }

    /**
     * Release an overlay mesh back into the cache.
     *
     * @param mesh to release.
     */
    public void releaseMesh(OverlayMesh mesh) {
        // Only the step to exactly zero pools the mesh. Releasing more often than getOverlayMesh
        // was called drives the count negative and never pools it.
        if (--mesh.mRefCount == 0) {
            mPool.addLast(mesh);
        }
    }

    /**
     * The meshes in reserve are released and removed from the cache. The meshes
     * currently in use are retained and set up again.
     */
    public void reset() {
        // Pooled meshes are released and dropped from the cache.
        for (OverlayMesh mesh : mPool) {
            mCache.remove(mesh.mCacheKey);
            mesh.release();
        }
        mPool.clear();

        // The remaining meshes, all in use, are set up again so they pick up the badge system's
        // current UV regions.
        for (OverlayMesh mesh : mCache.values()) {
            mesh.setup(mesh.mCacheKey);
        }
    }
}
