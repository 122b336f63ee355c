package com.sonyericsson.scenic.geometry;

import com.sonyericsson.scenic.math.AABB;

/**
 * A cylindrical mesh.
 */
public class Cylinder extends Mesh {
    /**
     * Size of the point structure in float size format.
     */
    private static final int POINT_SIZEF = 14;

    /**
     * The number of vertical subdivisions.
     */
    private int mNSliceH;

    /**
     * The number of horizontal subdivisions.
     */
    private int mNSliceV;

    /**
     * The radius of the cylinder.
     */
    private float mRadius;

    /**
     * The height of the cylinder.
     */
    private float mHeight;

    /**
     * Helper array used in UV wrapping calculations.
     */
    private float[] mUv = new float[2];

    /**
     * A flag which indicates whether the UVs should be flipped.
     */
    private boolean mFliptexcoords = true;

    /**
     * Creates a new cylinder.
     *
     * @param height    The height of the cylinder
     * @param radius    The radius of the cylinder
     * @param horizSegs The number of segments along the length of the cylinder
     * @param verticSegs The number of segments around the cylinder
     */
    public Cylinder(float height, float radius, int horizSegs, int verticSegs) {
        // Builds all geometry immediately; mFliptexcoords keeps its default of true here, so v is
        // flipped.
        updateGeometry(height, radius, horizSegs, verticSegs);
    }

    /**
     * Creates a new cylinder.
     *
     * @param height The height of the cylinder
     * @param radius The radius of the cylinder
     * @param horizSegs The number of segments along the length of the cylinder
     * @param verticSegs The number of segments around the cylinder
     * @param fliptexcoords If {@code true}, the texture coordinates will be flipped
     */
    public Cylinder(float height, float radius, int horizSegs, int verticSegs, boolean fliptexcoords) {
        // Must be set before updateGeometry, because every addPoint call reads it through remapUV.
        mFliptexcoords = fliptexcoords;
        updateGeometry(height, radius, horizSegs, verticSegs);
    }

    /**
     * Remaps the texture coordinates, flipping v if enabled.
     *
     * @param uv The texture coordinates to remap in place
     */
    protected void remapUV(float[] uv) {
        // Maps v to 1 - v, so 0.25 becomes 0.75. The array is changed in place, and subclasses may
        // override this to remap both coordinates.
        if (mFliptexcoords) {
            uv[1] = 1.0f - uv[1];

        }
    }

    /**
     * Adds a point to a vertex buffer.
     *
     * @param dest The vertex buffer
     * @param at   The point index
     * @param nx   The x-component of the surface normal
     * @param ny   The y-component of the surface normal
     * @param nz   The z-component of the surface normal
     * @param u    The u-component of the texture coordinates
     * @param v    The v-component of the texture coordinates
     */
    private void addPoint(float[] dest, int at, float nx, float ny, float nz, float u, float v) {
        // mUv is one scratch pair per instance, reused for every point, so geometry updates on the
        // same cylinder must not overlap.
        mUv[0] = u;
        mUv[1] = v;
        remapUV(mUv);

        // The unit profile point is scaled, x and z by the radius and y by the height. A y range
        // of -0.5 to 0.5 therefore spans the full height, centred on the origin.
        dest[at * POINT_SIZEF + 0] = mRadius * nx;
        dest[at * POINT_SIZEF + 1] = mHeight * ny;
        dest[at * POINT_SIZEF + 2] = mRadius * nz;

        dest[at * POINT_SIZEF + 3] = mUv[0];
        dest[at * POINT_SIZEF + 4] = mUv[1];

        // Only the first 8 of the 14 floats are written here. The tangent and bitangent slots stay
        // zero until calculateTangentsBitangents fills them, and calculateNormals recomputes the
        // normal.
        dest[at * POINT_SIZEF + 5] = nx;
        dest[at * POINT_SIZEF + 6] = ny;
        dest[at * POINT_SIZEF + 7] = nz;
    }

    /**
     * Returns the (i, j) vertex index in a flat triangle list.
     *
     * @param i The slice index
     * @param j The vertex index
     * @return The flat index for vertex (i, j)
     */
    private short linIdx(int i, int j) {
        // Each ring holds mNSliceH + 6 vertices: top centre, top rim, mNSliceH + 2 tube points,
        // bottom rim and bottom centre. The result is cast to short, so the total vertex count
        // must not exceed 32767.
        int jMod = j % (mNSliceH + 6);
        int iMod = i % (mNSliceV + 1);
        return (short) (iMod * (mNSliceH + 6) + jMod);
    }

    /**
     * Updates the existing geometry with a new size and configuration.
     *
     * @param height The height of the cylinder
     * @param radius The radius of the cylinder
     * @param horizSegs The number of segments along the length of the cylinder
     * @param verticSegs The number of segments around the cylinder
     */
    public void updateGeometry(float height, float radius, int horizSegs, int verticSegs) {
        mNSliceV = verticSegs;
        mNSliceH = horizSegs;
        mRadius = radius;
        mHeight = height;

        setMeshType(Mesh.TYPE_TRIANGLES);

        clearEntries();
        // These five entries total 3 + 2 + 3 + 3 + 3 = 14 floats, which matches POINT_SIZEF. The
        // semantics indices below follow this order.
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        addEntry("a_TexCoord0", VertexBuffer.Precision.Float, 2);
        addEntry("a_Normal", VertexBuffer.Precision.Float, 3);
        addEntry("a_Tangent", VertexBuffer.Precision.Float, 3);
        addEntry("a_Bitangent", VertexBuffer.Precision.Float, 3);

        setEntrySemantics(0, Mesh.ATTRIB_SEMANTICS_POSV3);
        setEntrySemantics(1, Mesh.ATTRIB_SEMANTICS_TEXCOORDV2);
        setEntrySemantics(2, Mesh.ATTRIB_SEMANTICS_NORMALV3);
        setEntrySemantics(3, Mesh.ATTRIB_SEMANTICS_TANGENTV3);
        setEntrySemantics(4, Mesh.ATTRIB_SEMANTICS_BITANGENTV3);

        double sin;
        double cos;

        // The extra ring (mNSliceV + 1) repeats the first ring at angle 2π, so the seam can carry
        // u = 1 instead of wrapping to 0. For example, 8 segments and 2 subdivisions give 9 * 8
        // vertices.
        int vertexPointCount = ((mNSliceV + 1) * (mNSliceH + 6) * POINT_SIZEF);

        // vertices
        float[] vertices = new float[vertexPointCount];
        int pIdx = 0;

        // Vertices. Different for top cap, base cap and tube
        for (int i = 0; i < mNSliceV + 1; i++) { // Row loop for tube segments and caps
            // verticSegs must be at least 1, because it divides both the angle and u.
            double t = 2.0f * Math.PI * i / mNSliceV; // angle around the axis
            cos = Math.cos(t);
            sin = Math.sin(t);
            float z = 1.0f * i / mNSliceV; // angular parameter (0.0 - 1.0)
            // The rim vertex at slot 1 is shared by the top cap and the first tube band.
            addPoint(vertices, pIdx++, 0, 0.5f, 0, z, 0.0f);
            addPoint(vertices, pIdx++, (float) cos, 0.5f, (float) sin, z, 0.0f);
            for (int j = 0; j < mNSliceH + 2; j++) {
                // s stays strictly between 0 and 1, so these points lie between the rims. For
                // example, mNSliceH = 1 gives s = 0.25, 0.5, 0.75 and y = 0.25, 0, -0.25.
                float s = 1.0f * (j + 1) / (mNSliceH + 3); // height parameter (0.0 - 1.0)
                double y = 0.5f - s;
                addPoint(vertices, pIdx++, (float) cos, (float) y, (float) sin, z, s);
            }
            addPoint(vertices, pIdx++, (float) cos, -0.5f, (float) sin, z, 1.0f);
            addPoint(vertices, pIdx++, 0, -0.5f, 0, z, 1.0f);
        }

        // Each tube slice is (NSliceH + 3) * 2 triangles
        // Top and base caps are NSliceV triangles each
        short[] indices = new short[3 * (2 * mNSliceV + (mNSliceH + 3) * 2 * mNSliceV)];
        // With 8 segments and 2 subdivisions, the index count is 3 * (16 + 5 * 16) = 288.
        int iIdx = 0;

        // triangle indices
        // top cap
        for (int i = 0; i < mNSliceV; i++) {
            indices[iIdx++] = linIdx(i + 1, 0);
            indices[iIdx++] = linIdx(i + 1, 1);
            indices[iIdx++] = linIdx(i, 1);
        }

        // tube
        for (int i = 0; i < mNSliceV; i++) {
            // j runs from 1 to mNSliceH + 3 and joins each point with the one below it. The last
            // band ends at j + 1 = mNSliceH + 4, the bottom rim.
            for (int j = 1; j < mNSliceH + 4; j++) {
                indices[iIdx++] = linIdx(i, j);
                indices[iIdx++] = linIdx(i + 1, j);
                indices[iIdx++] = linIdx(i, j + 1);

                indices[iIdx++] = linIdx(i + 1, j);
                indices[iIdx++] = linIdx(i + 1, j + 1);
                indices[iIdx++] = linIdx(i, j + 1);
            }
        }

        // bottom cap
        for (int i = 0; i < mNSliceV; i++) {
            // In each ring, mNSliceH + 4 is the bottom rim and mNSliceH + 5 is the bottom centre.
            indices[iIdx++] = linIdx(i, mNSliceH + 4);
            indices[iIdx++] = linIdx(i + 1, mNSliceH + 4);
            indices[iIdx++] = linIdx(i, mNSliceH + 5);
        }

        // set Data!
        setVertexData(vertices);
        setIndices(indices);
        // This runs after setIndices because the derived attributes come from the triangles.
        // Tangents are computed last because they take the normals as input.
        calculateNormals("a_Position", "a_Normal");
        calculateTangentsBitangents("a_Position", "a_Normal", "a_TexCoord0", "a_Tangent", "a_Bitangent");

        // Update bounding volume
        AABB boundingVolume = new AABB();
        boundingVolume.set(-mRadius, -mHeight * 0.5f, -mRadius,
                mRadius, mHeight * 0.5f, mRadius);

        setBoundingVolume(boundingVolume);
    }

    /**
     * Gets the radius.
     *
     * @return The radius
     */
    public float getRadius() {
        return mRadius;
    }

    /**
     * Gets the height.
     *
     * @return The height
     */
    public float getHeight() {
        return mHeight;
    }
}
