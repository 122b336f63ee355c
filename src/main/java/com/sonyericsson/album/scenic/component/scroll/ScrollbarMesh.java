/*
 * Builds a flat eight-vertex triangle strip for the scrollbar, laid out as two columns of four
 * rows, so that the top and bottom caps keep their texture proportions while the middle band
 * stretches. The constructor registers two vertex streams: a position stream that updateGeometry
 * fills, and a fixed stream of texture coordinates and normals. Until updateGeometry runs, every
 * position and the bounding box are zero. updateGeometry rewrites the positions only when the half
 * width or half height changes, then copies them into the vertex buffer and resizes the box.
 */
package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Mesh for the {@link Scrollbar} component.
 */
public class ScrollbarMesh extends Mesh {

    private static final int POS_X = 0;
    private static final int POS_Y = 1;
    /**
     * Each position is x, y, z; z is never written, so the mesh stays in the z = 0 plane.
     */
    private static final int POS_ELEMENTS = 3;

    private static final float LT = 0.0f;
    private static final float RT = 1.0f;
    /**
     * Texture V rows: the top cap samples 0 to 0.499 and the bottom cap 0.501 to 1, so the middle
     * quad samples only the thin band between them and stretches it over the remaining height.
     */
    private static final float TTT = 0.0f;
    private static final float BTT = 0.501f;
    private static final float TBT = 0.499f;
    private static final float BBT = 1.0f;

    /**
     * Eight vertices: even indices form one column and odd indices the other.
     */
    private final float[] mMeshPosData = new float[POS_ELEMENTS * 8];
    private final VertexBuffer mVertexBuffer;
    private final AABB mAabb;

    /**
     * Five floats per vertex: U, V, then a normal pointing along +z.
     */
    private static final float[] sTexCoordsAndNormals = new float[] {
            LT, TTT, 0, 0, 1,
            RT, TTT, 0, 0, 1,
            LT, TBT, 0, 0, 1,
            RT, TBT, 0, 0, 1,
            LT, BTT, 0, 0, 1,
            RT, BTT, 0, 0, 1,
            LT, BBT, 0, 0, 1,
            RT, BBT, 0, 0, 1,
    };

    /**
     * The indices alternate between the two columns row by row, giving three quads made of six
     * triangles.
     */
    private static final short[] sIndices = new short[] {
            0, 1, 2, 3, 4, 5, 6, 7
    };

    /**
     * Constructs the mesh with empty data, {@link #updateGeometry} must be
     * called to populate the mesh data.
     */
    public ScrollbarMesh() {
        super(2);
        setMeshType(TYPE_TRIANGLE_STRIP);

        mVertexBuffer = new VertexBuffer(mMeshPosData);

        setVertexData(mVertexBuffer);
        setVertexData(1, sTexCoordsAndNormals);
        setIndices(sIndices);
        // Stream 0 holds positions; stream 1 interleaves two texture floats with three normal
        // floats, matching the five-float rows above.
        addEntry(0, "a_Position", VertexBuffer.Precision.Float, 3);
        addEntry(1, "a_TexCoord0", VertexBuffer.Precision.Float, 2);
        addEntry(1, "a_Normal", VertexBuffer.Precision.Float, 3);

        mAabb = new AABB();
        mAabb.set(0, 0, 0, 0, 0, 0);
        setBoundingVolume(mAabb);
    }

    /**
     * Updates the geometry to match the given width and height.
     *
     * @param width  The width in GL coordinate space.
     * @param height The height in GL coordinate space
     */
    public void updateGeometry(float width, float height) {
        float w = width * 0.5f;
        boolean dirty = false;
        // Checking only vertex 0 is enough because all x values are always written together.
        if (mMeshPosData[POS_X] != w) {
            dirty = true;
            mMeshPosData[POS_X + POS_ELEMENTS * 0] = w;
            mMeshPosData[POS_X + POS_ELEMENTS * 2] = w;
            mMeshPosData[POS_X + POS_ELEMENTS * 4] = w;
            mMeshPosData[POS_X + POS_ELEMENTS * 6] = w;
            mMeshPosData[POS_X + POS_ELEMENTS * 1] = -w;
            mMeshPosData[POS_X + POS_ELEMENTS * 3] = -w;
            mMeshPosData[POS_X + POS_ELEMENTS * 5] = -w;
            mMeshPosData[POS_X + POS_ELEMENTS * 7] = -w;
        }
        float h = height * .5f;
        // A width change also moves the cap rows, so y is rewritten whenever dirty is set.
        // Example: width 2 and height 10 give w 1 and h 5, so the rows sit at y 5, 4, -4 and -5,
        // and each cap is w tall.
        if (dirty || mMeshPosData[POS_Y] != h) {
            dirty = true;
            mMeshPosData[POS_Y + POS_ELEMENTS * 0] = h;
            mMeshPosData[POS_Y + POS_ELEMENTS * 1] = h;
            mMeshPosData[POS_Y + POS_ELEMENTS * 2] = h - w;
            mMeshPosData[POS_Y + POS_ELEMENTS * 3] = h - w;
            mMeshPosData[POS_Y + POS_ELEMENTS * 4] = -h + w;
            mMeshPosData[POS_Y + POS_ELEMENTS * 5] = -h + w;
            mMeshPosData[POS_Y + POS_ELEMENTS * 6] = -h;
            mMeshPosData[POS_Y + POS_ELEMENTS * 7] = -h;
        }

        // Invalidate the positions
        if (dirty) {
            FloatBuffer posBuffer = mVertexBuffer.getFloatBuffer();
            // When there is no float buffer, only the array and the bounding box change.
            if (posBuffer != null) {
                ((Buffer) posBuffer).position(0);
                posBuffer.put(mMeshPosData);
                mVertexBuffer.setDataDirty();
            }

            // Update the bounding volume.
            mAabb.set(-w, -h, 0, w, h, 0);
            setBoundingVolume(mAabb);
        }
    }
}
