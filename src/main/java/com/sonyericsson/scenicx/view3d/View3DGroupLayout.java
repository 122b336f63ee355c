/*
 * Sizes and places an Android layout to match the on-screen footprint of a View3D's scene node, so
 * that nested 3D views get a matching tree of ordinary views. Measuring projects the node's world
 * axis-aligned box through the owner's camera into a screen rectangle, and the rectangle's size
 * becomes the measured size. Layout then puts each child of this type at the offset between its
 * rectangle's corner and this one's. The rectangle is kept between the two passes, so children
 * must be measured before the parent lays them out, which is the framework's normal order.
 */
package com.sonyericsson.scenicx.view3d;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;

/**
 * Proxy View class for View3D ViewGroups.
 */
public class View3DGroupLayout extends FrameLayout {

    private View3D mOwner;
    /**
     * Written only by project during onMeasure and read back through getMeasuredLeft and
     * getMeasuredTop when a parent lays this layout out; it stays at zero until the first measure
     * with a bounding volume.
     */
    private Rect mRect = new Rect();

    /**
     * Constructor.
     *
     * @param owner The View3D that uses this ViewGroup.
     * @param context Context to create the layout in.
     */
    public View3DGroupLayout(final View3D owner, final Context context) {
        super(context);
        mOwner = owner;
        // FrameLayout skips onDraw by default; clearing this flag lets the framework call it for
        // this layout.
        setWillNotDraw(false);
    }

    /**
     * Get the left screen coordinate of the projected bounding volume.
     *
     * @return measured left coordinate
     */
    protected int getMeasuredLeft() {
        return mRect.left;
    }

    /**
     * Get the top screen coordinate of the projected bounding volume.
     *
     * @return measured top coordinate
     */
    protected int getMeasuredTop() {
        return mRect.top;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        AABB aabb = (AABB)mOwner.getSceneNode().getWorldBoundingVolume();
        if (aabb == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The superclass call still measures the children; the dimension it records is then
            // replaced by the projected size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            project(aabb, mRect);
            int width = mRect.right - mRect.left;
            int height = mRect.bottom - mRect.top;
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Place child layouts relative to this layout's own position.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof View3DGroupLayout) {
                final View3DGroupLayout group = (View3DGroupLayout)child;

                // For example, with this layout's rectangle at (100, 50) and a child's at (130,
                // 80), the child is placed at (30, 30) inside this layout.
                final int offsetLeft = group.getMeasuredLeft() - getMeasuredLeft();
                final int offsetTop = group.getMeasuredTop() - getMeasuredTop();

                child.layout(offsetLeft, offsetTop, offsetLeft + child.getMeasuredWidth(),
                        offsetTop + child.getMeasuredHeight());
            }
        }
    }

    private void project(final AABB boundingVolume, final Rect rect) {
        // getCamera throws IllegalStateException when the owner has no manager, so measuring needs
        // an attached owner.
        Camera camera = mOwner.getCamera();
        Matrix4 matrix = camera.getProjectionViewMatrix();

        Vector3 min = boundingVolume.getMin();
        Vector3 max = boundingVolume.getMax();

        // All eight box corners are projected, because any of them can become the extreme point on
        // screen.
        Vector4[] p = new Vector4[8];
        p[0] = new Vector4(min.x, min.y, min.z, 1.0f);
        p[1] = new Vector4(min.x, min.y, max.z, 1.0f);
        p[2] = new Vector4(min.x, max.y, min.z, 1.0f);
        p[3] = new Vector4(min.x, max.y, max.z, 1.0f);

        p[4] = new Vector4(max.x, min.y, min.z, 1.0f);
        p[5] = new Vector4(max.x, min.y, max.z, 1.0f);
        p[6] = new Vector4(max.x, max.y, min.z, 1.0f);
        p[7] = new Vector4(max.x, max.y, max.z, 1.0f);

        /* Apply MVP transform ... */
        for (int i = 0; i < p.length; i++) {
            p[i].mul(matrix);
            // Dividing by w gives normalized device coordinates, where the visible area spans -1
            // to 1 on each axis.
            float w = 1 / p[i].w;
            p[i].mul(w);
        }

        // Find minimum and maximum x and y coordinates.
        float xMax = p[0].x;
        float yMax = p[0].y;
        float xMin = p[0].x;
        float yMin = p[0].y;

        for (int i = 1; i < p.length; i++) {

            xMax = Math.max(xMax, p[i].x);
            yMax = Math.max(yMax, p[i].y);

            xMin = Math.min(xMin, p[i].x);
            yMin = Math.min(yMin, p[i].y);
        }

        // Clamping keeps the rectangle inside the viewport when the box reaches past the screen
        // edges.
        xMax = Math.min(xMax, 1.0f);
        yMax = Math.min(yMax, 1.0f);
        xMin = Math.max(xMin, -1.0f);
        yMin = Math.max(yMin, -1.0f);

        // Convert normalized device coordinates to screen coordinates.
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        int left = camera.getViewPortLeft();
        // Viewport bottom is measured from the bottom of the display, while view coordinates grow
        // downward, so the origin is flipped here.
        int top = display.getHeight() - camera.getViewPortBottom();

        float outMinXScaled = (xMin + 1.0f) * 0.5f * camera.getViewPortWidth();
        float outMaxXScaled = (xMax + 1.0f) * 0.5f * camera.getViewPortWidth();

        // The largest y becomes the top edge after the flip; with an 800-pixel viewport and
        // display, yMax 1 gives a top of 800 - 800 = 0 and yMin -1 gives a bottom of 800.
        float outMinYScaled = (yMax + 1.0f) * 0.5f * camera.getViewPortHeight();
        float outMaxYScaled = (yMin + 1.0f) * 0.5f * camera.getViewPortHeight();

        int outMinX = Math.round(outMinXScaled);
        int outMaxX = Math.round(outMaxXScaled);
        int outMinY = Math.round(outMinYScaled);
        int outMaxY = Math.round(outMaxYScaled);

        rect.left = left + outMinX;
        rect.top = top - outMinY;
        rect.bottom = top - outMaxY;
        rect.right = left + outMaxX;
    }

    @Override
    public String toString() {
        return mOwner.getSceneNode().getName();
    }
}
