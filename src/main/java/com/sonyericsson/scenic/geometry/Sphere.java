package com.sonyericsson.scenic.geometry;

import com.sonyericsson.scenic.math.AABB;

public class Sphere extends Mesh {

    private int mNSliceV;
    private int mNSliceH;
    private float mRadius;

    // Position, UV, normal, tangent and bitangent floats per point
    private static final int POINT_SIZEF = 14;

    /**
     * A scratch pair reused for every point, so remapUV can adjust it in place without an
     * allocation per vertex.
     */
    private float mUv[] = new float[2];

    public Sphere(float radius, int nSliceV, int nSliceH) {
        updateGeometry(radius, nSliceV, nSliceH);
    }

    /**
     * Adds a point at position nx, ny, nz with normal in unconnected vertical stripes
     * from the left edge to the right.
     * The first and last vertical stripe are duplicated for U wrapping.
     *
     * This allows the spherical mesh to be fully wrapped "left to right" and using one
     * mesh reduces GPU data usage.
     */
    private void addPoint(float[] points, int index, float nx, float ny, float nz, float u, float v) {

        mUv[0] = u;
        mUv[1] = v;
        remapUV(mUv);

        // Converts the vertex number to a float offset. Only the first eight of the fourteen
        // floats are written, so the tangent and bitangent slots stay zero for
        // calculateTangentsBitangents.
        index = POINT_SIZEF * index;
        points[index + 0] = mRadius * nx;
        points[index + 1] = mRadius * ny;
        points[index + 2] = mRadius * nz;
        points[index + 3] = mUv[0];
        points[index + 4] = mUv[1];
        points[index + 5] = nx;
        points[index + 6] = ny;
        points[index + 7] = nz;
    }

    /**
     * The mesh is using three vertical stripes at the equator, one left which is
     * duplicated and wrapped to the middle, giving the index at the right edge the same
     * value as the index at the left (+nSliceH + 2)
     *
     * Vertically this is done at the first and last row. One bottom and one top which are duplicated.
     *
     */
    private short linIdx(int n, int m) {
        // Vertices are stored column by column, nSliceH + 2 per column: top pole, ring points,
        // bottom pole. With nSliceH = 3, linIdx(2, 1) = 2 * 5 + 1 = 11. The result is a short, so
        // the vertex count must stay at or below 32768.
        m %= (mNSliceH + 2);
        n %= (mNSliceV + 1);
        return (short) (n * (mNSliceH + 2) + m);
    }

    public void updateGeometry(float radius, int nSlicesV, int nSlicesH) {

        mNSliceV = nSlicesV;
        mNSliceH = nSlicesH;
        mRadius = radius;

        // Triangles
        setMeshType(TYPE_TRIANGLES);

        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        addEntry("a_TexCoord0", VertexBuffer.Precision.Float, 2);
        addEntry("a_Normal", VertexBuffer.Precision.Float, 3);
        addEntry("a_Tangent", VertexBuffer.Precision.Float, 3);
        addEntry("a_Bitangent", VertexBuffer.Precision.Float, 3);

        // Position, texture coordinates, normals, tangents, bitangents
        setEntrySemantics(0, ATTRIB_SEMANTICS_POSV3);
        setEntrySemantics(1, ATTRIB_SEMANTICS_TEXCOORDV2);
        setEntrySemantics(2, ATTRIB_SEMANTICS_NORMALV3);
        setEntrySemantics(3, ATTRIB_SEMANTICS_TANGENTV3);
        setEntrySemantics(4, ATTRIB_SEMANTICS_BITANGENTV3);

        /* Generate points */
        int nPoints = (nSlicesH + 2) * (nSlicesV + 1);

        // Latitudes are computed once and shared by every column, stored as sin then cos. The
        // poles are excluded: nSlicesH = 3 gives 45, 0 and -45 degrees.
        double[] sincos = new double[2 * nSlicesH];
        for (int v = 0; v < nSlicesH; ++v) {
            double alpha = (Math.PI / 2.0)
                    - 1.0 * (Math.PI) * ((v + 1) / (1.0 * nSlicesH + 1));
            double cosAlph = Math.cos(alpha);
            double sinAlph = Math.sin(alpha);
            sincos[v * 2] = sinAlph;
            sincos[v * 2 + 1] = cosAlph;
        }

        // Array of all vertices, slightly larger than the vertex indexes used
        float[] points = new float[nPoints * POINT_SIZEF];
        int index = 0;

        // There are nSlicesV + 1 columns. The last one lies at 2*pi on top of the first but gets U
        // = 1, so the texture wraps without shared vertices. nSlicesV must be above zero for the
        // divisions below to be finite.
        for (int w = 0; w < nSlicesV + 1; ++w) {

            // UV used for wrapping. u0 is at left edge, u1 at right.
            double u0 = (2 * Math.PI) * (w) / (1.0 * nSlicesV);
            double cosu0 = Math.cos(u0);
            double sinu0 = Math.sin(u0);
            float v0 = (1.0f * (w)) / (nSlicesV);

            // Top vertex, single normal center, duplicated at all left to right positions
            addPoint(points, index, 0.0f, 1.0f, 0.0f, v0, 0.0f);
            index++;

            // Vertical points along the circumference of the sphere
            for (int v = 0; v < nSlicesH; ++v) {
                double sinAlph = sincos[2 * v];
                double cosAlph = sincos[2 * v + 1];

                // v0 is passed as the U argument. Ring row v gets V = (v + 1) / (nSlicesH + 1), so
                // nSlicesH = 3 gives 0.25, 0.5 and 0.75.
                addPoint(points, index, (float) (cosu0 * cosAlph), (float) (sinAlph),
                        (float) (cosAlph * sinu0), v0, (1.0f * (v + 1)) / (nSlicesH + 1));
                index++;
            }

            // Bottom vertex, single normal center, duplicated at all left to right positions
            addPoint(points, index, 0.0f, -1.0f, 0.0f, v0, 1.0f);
            index++;
        }

        // indices, 3 singlet stripes at poles, and quad regions in the middle.
        short[] indices = new short[(nSlicesV * 2
                + (nSlicesH - 1) * 2 * nSlicesV) * 3];
        index = 0;
        // go over triangle area at the top
        for (int w = 0; w < nSlicesV; ++w) {
            // Each top triangle uses only the pole copy in column w + 1, at row 0.
            indices[index++] = linIdx(w + 1, 0);
            indices[index++] = linIdx(w + 1, 1);
            indices[index++] = linIdx(w, 1);
        }

        // go through the square regions
        for (int w = 0; w < nSlicesV; ++w) {
            // Ring points occupy rows 1 to nSlicesH, so each band spans rows v and v + 1.
            for (int v = 1; v < nSlicesH; ++v) {
                indices[index++] = linIdx(w, v);
                indices[index++] = linIdx(w + 1, v);
                indices[index++] = linIdx(w, v + 1);

                indices[index++] = linIdx(w + 1, v);
                indices[index++] = linIdx(w + 1, v + 1);
                indices[index++] = linIdx(w, v + 1);
            }
        }
        // Triangles at the bottom pole
        for (int w = 0; w < nSlicesV; ++w) {
            // Row mNSliceH + 1 holds the bottom pole copy.
            indices[index++] = linIdx(w, mNSliceH);
            indices[index++] = linIdx(w + 1, mNSliceH);
            indices[index++] = linIdx(w, mNSliceH + 1);
        }
        setVertexData(points);
        setIndices(indices);

        // Runs after setVertexData and setIndices, which supply the positions, normals, UVs and
        // triangles it reads.
        calculateTangentsBitangents("a_Position", "a_Normal", "a_TexCoord0",
                "a_Tangent", "a_Bitangent");

        AABB boundingVolume = new AABB();
        boundingVolume.set(-mRadius, -mRadius, -mRadius, mRadius, mRadius, mRadius);
        setBoundingVolume(boundingVolume);
    }

    /**
     * Can be overridden to adjust the uv coordinates to the current texture matrix
     * @param texCoords Texture coordinates to be remapped
     */
    protected void remapUV(float[] texCoords) {
        // Called once per vertex before the values are stored. The default leaves them unchanged.
        return;
    }

    /**
     * @return Sphere radius.
     */
    public float getRadius() {
        return mRadius;
    }
}
