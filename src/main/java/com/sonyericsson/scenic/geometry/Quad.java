package com.sonyericsson.scenic.geometry;

import com.sonyericsson.scenic.math.AABB;

/**
 * A flat rectangle in the XY plane, centered on the origin, with every normal along +Z.
 */
public class Quad extends Mesh {

    private float mWidth;
    private float mHeight;
    private boolean mFlipTexCoords;

    public Quad(float width, float height) {
        updateGeometry(width, height);
    }

    public Quad(float width, float height, boolean createUV, boolean flipTexCoords) {
        updateGeometry(width, height, createUV, flipTexCoords);
    }

    /**
     * Creates a quad along the X- and Y-axes, centered about the origin.
     *
     * @param width Extent in X.
     * @param height Extent in Y.
     * @param createUV Not used; UV coordinates are always created
     */
    public Quad(float width, float height, boolean createUV) {
        updateGeometry(width, height, createUV, false);
    }

    public void updateGeometry(float width, float height) {
        updateGeometry(width, height, false, false);
    }

    public boolean isTexCoordsFlipped() {
        return mFlipTexCoords;
    }

    /**
     * Update the Quad
     *
     * @param width extents in X
     * @param height extents in Y
     * @param createUV Not used; UV coordinates are always created
     * @param flipTexCoords If the V texture coordinate should be flipped
     */
    public void updateGeometry(float width, float height, boolean createUV, boolean flipTexCoords) {
        mFlipTexCoords = flipTexCoords;
        mWidth = width;
        mHeight = height;
        // Triangle strip
        setMeshType(TYPE_TRIANGLE_STRIP);
        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        addEntry("a_TexCoord0", VertexBuffer.Precision.Float, 2);
        addEntry("a_Normal", VertexBuffer.Precision.Float, 3);
        // Position, texture coordinates, normals
        setEntrySemantics(0, ATTRIB_SEMANTICS_POSV3);
        // The semantic codes do not follow the entry order, so keep each index paired with its
        // addEntry above.
        setEntrySemantics(1, ATTRIB_SEMANTICS_TEXCOORDV2);
        setEntrySemantics(2, ATTRIB_SEMANTICS_NORMALV3);

        float minX = -0.5f * width;
        float maxX = +0.5f * width;
        float minY = -0.5f * height;
        float maxY = +0.5f * height;
        // Without flipping, the bottom edge gets V = 1 and the top edge V = 0. Flipping swaps
        // them.
        float flipTexCoord = flipTexCoords ? 1.0f : 0.0f;
        // Eight floats per vertex in entry order: position, UV, normal. The corners run
        // bottom-left, bottom-right, top-right, top-left.
        float[] vertices = new float[]{
            minX, minY, 0.0f, 0.0f, 1.0f - flipTexCoord, 0.0f, 0.0f, 1.0f,
            maxX, minY, 0.0f, 1.0f, 1.0f - flipTexCoord, 0.0f, 0.0f, 1.0f,
            maxX, maxY, 0.0f, 1.0f, flipTexCoord, 0.0f, 0.0f, 1.0f,
            minX, maxY, 0.0f, 0.0f, flipTexCoord, 0.0f, 0.0f, 1.0f};
        setVertexData(vertices);
        // Strip order 0, 1, 3, 2 yields the triangles (0, 1, 3) and (1, 3, 2), which together
        // cover the rectangle.
        setIndices(new short[]{0, 1, 3, 2});
        AABB boundingVolume = new AABB();
        // Min and max keep the box ordered when width or height is negative. Width 2 and height 1
        // give -1..1 by -0.5..0.5, with zero depth.
        boundingVolume.set(Math.min(minX, maxX), Math.min(maxY, minY), 0.0f,
                Math.max(minX, maxX), Math.max(minY, maxY), 0.0f);
        setBoundingVolume(boundingVolume);
    }

    /**
     * @return Extent in Y direction.
     */
    public float getHeight() {
        return mHeight;
    }

    /**
     * @return Extent in X direction.
     */
    public float getWidth() {
        return mWidth;
    }

}
