/*
 * Builds a flat rectangular mesh of the given width and height, centred on the origin in the z = 0
 * plane, for the banner geometries to render. Each of the four vertices carries a position, a
 * texture coordinate taken from the edges of the given rectangle, a normal along +z and a gradient
 * value. The gradient value is 1 on the bottom edge and 0 on the top edge. The vertex layout,
 * indices and bounding box are all set in the constructor before metadata is built.
 */
package com.sonyericsson.album.ui.banner.drawable.geometry;

import android.graphics.RectF;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;

public class BannerQuad extends Mesh {

    private final float mWidth, mHeight;

    public BannerQuad(float width, float height, RectF tex) {
        float right = tex.right;
        float left = tex.left;
        float bottom = tex.bottom;
        float top = tex.top;
        mWidth = width;
        mHeight = height;

        setMeshType(5);
        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        addEntry("a_TexCoord0", VertexBuffer.Precision.Float, 2);
        addEntry("a_Normal", VertexBuffer.Precision.Float, 3);
        addEntry("a_Gradient", VertexBuffer.Precision.Float, 1);
        setEntrySemantics(0, 0);
        setEntrySemantics(1, 2);
        setEntrySemantics(2, 1);

        // hw and hh are the negative half sizes and ww and wh the positive ones; for example,
        // width 4 and height 2 give corners at x = -2 and 2 and y = -1 and 1.
        float hw = -width / 2f, hh = -height / 2f;
        float ww = width / 2f, wh = height / 2f;
        // Per vertex: position (3), texture coordinate (2), normal (3), gradient (1)
        setVertexData(new float[] {
                hw, hh, 0f, left, bottom, 0f, 0f, 1, 1,
                ww, hh, 0f, right, bottom, 0f, 0f, 1, 1,
                ww, wh, 0f, right, top, 0f, 0f, 1, 0,
                hw, wh, 0f, left, top, 0f, 0f, 1, 0,
        });

        // The indices visit bottom-left, bottom-right, top-left, then top-right, zig-zagging
        // across the quad rather than going round its edge.
        setIndices(new short[] { 0, 1, 3, 2, });

        AABB aabb = new AABB();
        // Taking the min and max of each pair keeps the box ordered even if a negative width or
        // height flips the corner signs.
        aabb.set(Math.min(hw, ww), Math.min(wh, hh), 0, Math.max(hw, ww), Math.max(hh, wh), 0);
        setBoundingVolume(aabb);
        buildMetadata();
    }

    public float getHeight() {
        return mHeight;
    }

    public float getWidth() {
        return mWidth;
    }
}
