/*
 * Sizes a quad so that a material's pixel dimensions map one-to-one onto surface pixels at the
 * depth where the quad is drawn. The adjustSizeToMaterial override measures the camera's visible
 * rectangle at that depth, scales the material size by the world-units-per-pixel ratio, and then
 * updateGeom places the quad. When the material or camera is not yet available, the resize is
 * flagged and retried from updateScene on each frame until it succeeds. Cached material size,
 * surface size and layout rect let repeated calls return early when nothing has changed.
 */
package com.sonyericsson.album.ui.banner.drawable.geometry;

import android.graphics.RectF;

import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.util.ViewUtil;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.math.Rectangle;

public class UiViewGeometry extends UiGeometry {

    private final Rectangle mScreenRect = new Rectangle();
    /**
     * Material and surface sizes from the last completed adjustment, compared on the next call to
     * skip redundant work; all start at 0.
     */
    private int mLastAdjustWidth;
    private int mLastAdjustHeight;
    private int mLastSurfaceWidth;
    private int mLastSurfaceHeight;
    private float mQuadWidth;
    private float mQuadHeight;
    /**
     * When mHasZ is set, the fixed mTargetZ is used as the depth instead of the world transform.
     */
    private boolean mHasZ;
    private float mTargetZ;
    /**
     * Copy of the assigned rect at the last completed adjustment, so that a layout change forces a
     * new one.
     */
    private final RectF mLayoutRect = new RectF();
    private boolean mResizePending;

    public UiViewGeometry(DefaultStuff defaults, UiGeometryUpdateListener listener) {
        super(defaults, listener);
        // Starts with a zero-size quad so the node has a mesh before the first adjustment.
        mGeom.setMesh(new Quad(0, 0));
    }

    public UiViewGeometry(DefaultStuff defaults) {
        this(defaults, null);
    }

    public UiViewGeometry(DefaultStuff defaults, float z) {
        this(defaults, z, null);
    }

    public UiViewGeometry(DefaultStuff defaults, float z, UiGeometryUpdateListener listener) {
        super(defaults, listener);
        mHasZ = true;
        mTargetZ = z;
    }

    @Override
    public void updateScene(long currentTime, float elapsedTime) {
        super.updateScene(currentTime, elapsedTime);
        // Retries an adjustment that earlier lacked a material or a camera.
        if (mResizePending) {
            adjustSizeToMaterial();
        }
    }

    @Override
    public void adjustSizeToMaterial() {
        if (mMaterial == null) {
            mResizePending = true;
            return;
        }
        Camera c = mGeom.findCamera();
        if (c == null) {
            // No camera yet; retry on the next updateScene.
            mResizePending = true;
            return;
        }
        mResizePending = false;

        // Only the material's dimensions are compared, so swapping in a different material of the
        // same size alone does not trigger an adjustment.
        boolean sameMaterial = mMaterial.getWidth() == mLastAdjustWidth
                && mMaterial.getHeight() == mLastAdjustHeight;
        int surfaceWidth = mDefaults.mScenicEngine.getSurfaceWidth();
        int surfaceHeight = mDefaults.mScenicEngine.getSurfaceHeight();
        boolean newSurfaceSize = mLastSurfaceWidth != surfaceWidth
                || mLastSurfaceHeight != surfaceHeight;
        boolean newLayoutRect = !mLayoutRect.equals(mAssignedRect);
        if (sameMaterial && !newSurfaceSize && !newLayoutRect) {
            return;
        }

        mLayoutRect.set(mAssignedRect);
        // The distance to the camera along z decides how many world units one pixel covers; its
        // absolute value is used so the side of the camera does not matter.
        float z = mHasZ ? mTargetZ : getWorldTransform().getMatrix().getValues()[14];
        z -= c.getPosition().z;
        c.calcRectangleAtDepth(mScreenRect, Math.abs(z));
        float screenWidth = mScreenRect.getWidth();
        float screenHeight = mScreenRect.getHeight();

        float assignedWidth = SizeUtils.getAspectWidth(mAssignedRect.width(),
                mAssignedRect.height(), mMaterial.getWidth(), mMaterial.getHeight());
        float assignedHeight = SizeUtils.getAspectHeight(mAssignedRect.width(),
                mAssignedRect.height(), mMaterial.getWidth(), mMaterial.getHeight());

        // World units per pixel times material pixels; for example, a visible width of 2.0 units
        // on a 1000 px surface with a 250 px material gives 0.5 units.
        float visualWidth = screenWidth / surfaceWidth * mMaterial.getWidth();
        float visualHeight = screenHeight / surfaceHeight * mMaterial.getHeight();

        mVisualRect.set(mAssignedRect.left, mAssignedRect.top, mAssignedRect.left + visualWidth,
                mAssignedRect.top + visualHeight);
        updateGeom();
        // The caches are updated only after the geometry is rebuilt, so a call that returned early
        // leaves them untouched.
        mLastAdjustWidth = mMaterial.getWidth();
        mLastAdjustHeight = mMaterial.getHeight();
        mLastSurfaceWidth = surfaceWidth;
        mLastSurfaceHeight = surfaceHeight;
    }

    @Override
    protected void updateGeom() {
        float geomWidth = mVisualRect.width();
        float geomHeight = mVisualRect.height();
        // The mesh is rebuilt only when the size changed; otherwise only the transform is reset
        // below.
        if (mQuadWidth != geomWidth || mQuadHeight != geomHeight) {
            Quad q = new Quad(geomWidth, geomHeight);
            mGeom.setMesh(q);
            mQuadWidth = geomWidth;
            mQuadHeight = geomHeight;
        }

        float top = mVisualRect.top;
        float left = mVisualRect.left;
        // The offsets from ViewUtil.center, computed against the assigned size, are added to the
        // visual rect's top and left.
        top += ViewUtil.center(geomHeight, mAssignedRect.height(), false);
        left += ViewUtil.center(geomWidth, mAssignedRect.width(), true);
        mGeom.getTransform().setIdentity().translate(left, top, mZ);
        // The listener is notified on every call, even when only the transform changed.
        onGeometryUpdated(this);
    }

}
