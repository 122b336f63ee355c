package com.sonyericsson.scenic.geometry;

import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.Vector3;

import java.nio.FloatBuffer;

/**
 * A patch mesh.
 */
public class Patch extends Mesh {

    /**
     * The width parameter.
     */
    private float mWidth;

    /**
     * The height parameter.
     */
    private float mHeight;

    /**
     * The number of horizontal subdivisions.
     */
    private int mNw;

    /**
     * The number of vertical subdivisions.
     */
    private int mNh;

    /**
     * Creates a new patch.
     *
     * @param width The width
     * @param height The height
     * @param wSegs The number of horizontal segments
     * @param hSegs The number of vertical segments
     */
    public Patch(float width, float height, int wSegs, int hSegs) {
        // Uses the four-argument updateGeometry, which gives no texture flip and no normals.
        updateGeometry(width, height, wSegs, hSegs);
    }

    /**
     * Creates a new patch with normals.
     *
     * @param width The width
     * @param height The height
     * @param wSegs The number of horizontal segments
     * @param hSegs The number of vertical segments
     */
    public Patch(float width, float height, int wSegs, int hSegs, boolean fliptexcoords,
            boolean normals) {
        updateGeometry(width, height, wSegs, hSegs, fliptexcoords, normals);
    }

    /**
     * Creates a new patch.
     *
     * @param width The width
     * @param height The height
     * @param wSegs The number of horizontal segments
     * @param hSegs The number of vertical segments
     */
    public Patch(float width, float height, int wSegs, int hSegs, boolean fliptexcoords) {
        // Positions and texture coordinates only, 5 floats per vertex.
        updateGeometry(width, height, wSegs, hSegs, fliptexcoords, false);
    }

    /**
     * Updates the existing geometry with a new size and configuration.
     *
     * @param width The width
     * @param height The height
     * @param wSegs The number of horizontal segments
     * @param hSegs The number of vertical segments
     */
    public void updateGeometry(float width, float height, int wSegs, int hSegs) {
        updateGeometry(width, height, wSegs, hSegs, false, false);
    }

    /**
     * Fetch index of a vertex on the patch
     * which can be used to move the vertex on
     * runtime by updating the mesh.
     *
     * @param col Vertex pos x
     * @param row Vertex pos y
     * @return vertex index
     */
    public int getVertexIndex(int col, int row) {
        // Vertices are stored row-major, so index = row * (mNw + 1) + col. For example, mNw = 4,
        // col 2, row 1 gives 7. vIdx returns a short, so indices above 32767 come back negative.
        return (int)vIdx(col, row, mNw);
    }

    /**
     * Fetch x position of the indexed vertex
     * on the patch
     *
     * @param index vertex index
     * @return vertex x pos
     */
    public int getVertexX(int index) {
        // Inverse of getVertexIndex; with mNw = 4, 7 % 5 = 2.
        return index % (mNw + 1);
    }

    /**
     * Fetch y position of the indexed vertex
     * on the patch
     *
     * @param index vertex index
     * @return vertex y pos
     */
    public int getVertexY(int index) {
        // With mNw = 4, 7 / 5 = 1.
        return index / (mNw + 1);
    }

    /**
     * Fetch the position of a vertex in the mesh
     *
     * @param index vertex index
     * @param dest receives the position of the vertex
     */
    public void getVertexPosition(int index, Vector3 dest) {
        VertexBuffer buf = getVertexData();
        // Rewinds the backing buffer before the float view is taken. The reads below use absolute
        // indices counted from the start of that view.
        buf.getBuffer().position(0);


        FloatBuffer floatBuf = buf.getFloatBuffer();
        // The stride is in bytes, so dividing by 4 gives floats per vertex: 5 without normals, 8
        // with them. For example, index 3 with 5 floats starts at float 15.
        int skip = index * (getStride() / 4);

        dest.x = floatBuf.get(skip);
        dest.y = floatBuf.get(skip + 1);
        dest.z = floatBuf.get(skip + 2);
    }

    /**
     * Updates the existing geometry with a new size and configuration.
     *
     * @param width The width
     * @param height The height
     * @param wSegs The number of horizontal segments
     * @param hSegs The number of vertical segments
     */
    public void updateGeometry(float width, float height, int wSegs, int hSegs, boolean fliptexcoords,
            boolean normal) {
        mWidth = width;
        mHeight = height;
        mNw = wSegs;
        mNh = hSegs;

        setMeshType(Mesh.TYPE_TRIANGLES);

        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        setEntrySemantics(0, Mesh.ATTRIB_SEMANTICS_POSV3);

        addEntry(DEFAULT_TEXCOORD_ATTR_NAME, VertexBuffer.Precision.Float, 2);
        setEntrySemantics(1, Mesh.ATTRIB_SEMANTICS_TEXCOORDV2);
        if (normal) {
            addEntry("a_Normal", VertexBuffer.Precision.Float, 3);
            setEntrySemantics(2, Mesh.ATTRIB_SEMANTICS_NORMALV3);
        }
        float pWidth = -width * 0.5f;
        float pHeight = -height * 0.5f;

        // Row-major grid of (wSegs + 1) * (hSegs + 1) vertices, with 8 floats each when normals
        // are included and 5 without.
        int vertexPointCount = (wSegs + 1) * (hSegs + 1) * (normal ? 8 : 5);

        // vertices
        float[] vertices = new float[vertexPointCount];
        int pIdx = 0;
        // wSegs and hSegs must be at least 1, because they divide both the step and the texture
        // coordinate. For example, width 2 and wSegs 4 give dU = 0.5 and x = -1, -0.5, 0, 0.5, 1.
        float dU = width / (float) wSegs;
        float dV = height / (float) hSegs;
        for (int v = 0; v <= hSegs; v++) {
            // This value is stored in the y slot; the patch lies in the z = 0 plane.
            float z = pHeight + v * dV;
            float tv = (float) v / (float) hSegs;
            if (fliptexcoords) {
                tv = 1.0f - tv;
            }
            for (int u = 0; u <= wSegs; u++) {
                vertices[pIdx++] = pWidth + u * dU; //x
                vertices[pIdx++] = z; // y
                vertices[pIdx++] = 0.0f; //z
                vertices[pIdx++] = (float) u / (float) wSegs; // tu
                vertices[pIdx++] = tv; // tv
                if (normal) {
                    vertices[pIdx++] = 0.0f; // nx
                    vertices[pIdx++] = 0.0f; // ny
                    vertices[pIdx++] = 1.0f; // nz
                }
            }
        }

        // triangle indices, two triangles per grid cell
        short[] indices = new short[3 * wSegs * 2 * hSegs];
        int iIdx = 0;
        for (int y = 0; y < hSegs; y++) {
            for (int x = 0; x < wSegs; x++) {
                // Seen from +z, both triangles of a cell wind counter-clockwise, matching the (0,
                // 0, 1) normal. They share the diagonal from (x, y) to (x + 1, y + 1).
                indices[iIdx + 0] = vIdx(x, y + 1, wSegs);
                indices[iIdx + 1] = vIdx(x, y, wSegs);
                indices[iIdx + 2] = vIdx(x + 1, y + 1, wSegs);

                indices[iIdx + 3] = indices[iIdx + 1];
                indices[iIdx + 4] = vIdx(x + 1, y, wSegs);
                indices[iIdx + 5] = indices[iIdx + 2];
                iIdx += 6;
            }
        }

        // set data!
        setVertexData(vertices);
        setIndices(indices);

        AABB boundingVolume = new AABB();
        // The box is flat, with zero thickness in z, matching the plane of the patch.
        boundingVolume.set(pWidth, pHeight, 0, width * 0.5f, height * 0.5f, 0);
        setBoundingVolume(boundingVolume);
    }

    /**
     * Gets the height parameter.
     *
     * @return The height parameter
     */
    public float getHeight() {
        return mHeight;
    }

    /**
     * Gets the width parameter.
     *
     * @return The width parameter
     */
    public float getWidth() {
        return mWidth;
    }

    /**
     * Gets the number of horizontal subdivisions.
     *
     * @return The subdivision count
     */
    public int getSubdivisionsX() {
        return mNw;
    }

    /**
     * Gets the number of vertical subdivisions.
     *
     * @return The subdivision count
     */
    public int getSubdivisionsY() {
        return mNh;
    }

    /**
     * Returns the (i, j) vertex index in a flat triangle list.
     *
     * @param i The column index
     * @param j The row index
     * @param n The number of horizontal segments
     * @return The flat index for vertex (i, j)
     */
    private short vIdx(int i, int j, int n) {
        // Cast to short, so the grid must have at most 32767 vertices.
        return (short) (j * (n + 1) + i);
    }
}
