package com.sonyericsson.album.ui.banner.drawable.geometry;

import android.graphics.RectF;

import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.material.UiMaterial;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;

/**
 * Scene node that owns one child geometry node. Layout goes into an assigned rect, and the visual
 * rect is fitted to the material's aspect ratio.
 */
public abstract class UiGeometry extends SceneNode {

    protected UiMaterial mMaterial;
    protected GeometryNode mGeom;
    protected RectF mAssignedRect = new RectF();
    protected RectF mVisualRect = new RectF();
    protected DefaultStuff mDefaults;
    protected UiGeometryUpdateListener mUpdateListener;
    protected float mZ;

    /**
     * The listener may be null, in which case onGeometryUpdated does nothing.
     */
    public UiGeometry(DefaultStuff defaults, UiGeometryUpdateListener listener) {
        super();
        mDefaults = defaults;
        mGeom = new GeometryNode("Quad Geometry");
        addChild(mGeom);
        mUpdateListener = listener;
    }

    public UiGeometry(DefaultStuff defaults) {
        this(defaults, null);
    }

    public GeometryNode getNode() {
        return mGeom;
    }

    /**
     * mat must not be null, since its material is read at once. Attaching a material does not
     * rebuild the geometry; a resize or adjust call is still needed.
     */
    public void attach(UiMaterial mat) {
        mMaterial = mat;
        mGeom.setMaterial(mMaterial.get());
    }

    /**
     * Get the rectangle that is assigned to this geometry. This rectangle contains the amount of
     * space that is assigned when doing layout. Note that the rectangle does not take aspect ratio
     * of the material into account. See
     * {@link UiGeometry#adjustSizeToMaterial() adjustSizeToMaterial} for handling of that.
     * @return the assigned rectangle.
     */
    public RectF getAssignedRect() {
        // The field itself is returned, not a copy, so changes made by a caller alter this
        // geometry's layout state.
        return mAssignedRect;
    }

    /**
     * Get the visual rectangle that is used for this geometry. The visual rectangle contains the
     * actual width/height that this object takes up.
     * @return The visual rectangle.
     */
    public RectF getVisualRect() {
        return mVisualRect;
    }

    public float getAssignedWidth() {
        return mAssignedRect.width();
    }

    public float getAssignedHeight() {
        return mAssignedRect.height();
    }

    public float getVisualWidth() {
        return mVisualRect.width();
    }

    public float getVisualHeight() {
        return mVisualRect.height();
    }

    /**
     * x and y become the left and top of the assigned rect. The visual rect starts equal to it and
     * is then fitted to the material. Without a material, the visual rect stays equal to the
     * assigned rect and the mesh is left untouched.
     */
    public void resize(float x, float y, float z, float width, float height) {
        mZ = z;
        mAssignedRect.set(x, y, x + width, y + height);
        mVisualRect.set(mAssignedRect);
        adjustSizeToMaterial();
    }

    public void resizeWithoutAdjustSize(float x, float y, float z, float width, float height) {
        mZ = z;
        mAssignedRect.set(x, y, x + width, y + height);
        mVisualRect.set(mAssignedRect);
        // updateGeom implementations read the material, so they are only run once one is attached.
        if (mMaterial != null) {
            updateGeom();
        }
    }

    /**
     * Adjust the visual rectangle to the material. This is needed if the assigned rectangle
     * do not have the same aspect ratio as the material.
     */
    public void adjustSizeToMaterial() {
        if (mMaterial != null) {
            float visualWidth = SizeUtils.getAspectWidth(mAssignedRect.width(),
                    mAssignedRect.height(), mMaterial.getWidth(), mMaterial.getHeight());
            float visualHeight = SizeUtils.getAspectHeight(mAssignedRect.width(),
                    mAssignedRect.height(), mMaterial.getWidth(), mMaterial.getHeight());
            // The fitted rect keeps the assigned left and top, so any spare space ends up on the
            // right or at the bottom.
            mVisualRect.set(mAssignedRect.left, mAssignedRect.top, mAssignedRect.left + visualWidth,
                    mAssignedRect.top + visualHeight);
            updateGeom();
        }
    }

    protected void onGeometryUpdated(UiGeometry geometry) {
        if (mUpdateListener != null) {
            mUpdateListener.onUiGeometryUpdated(geometry);
        }
    }

    /**
     * Use the visual rectangle to create a correct quad. The implementing class is responsible
     * for transforming the quad to the correct position given the visual rectangle.
     * @see UiGeometry#adjustSizeToMaterial()
     */
    protected abstract void updateGeom();

    public interface UiGeometryUpdateListener {
        void onUiGeometryUpdated(UiGeometry uiGeometry);

    }

}
