package com.sonyericsson.album.ui.geometry.mesh;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;

/**
 * Rectangular mesh placed slightly behind z = 0.
 */
public class BackgroundMesh extends Mesh {

    /**
     * Z coordinate for background in the world.
     */
    private static final float BACKGROUND_Z = -0.00015f;

    /**
     * Class constructor creating a rectangular mesh.
     *
     * @param width The width of the mesh.
     * @param height The height of the mesh.
     */
    public BackgroundMesh(float width, float height) {
        setMeshType(5); // Triangle strip
        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        addEntry("a_TexCoord0", VertexBuffer.Precision.Float, 2);
        addEntry("a_Normal", VertexBuffer.Precision.Float, 3);

        setEntrySemantics(0, 0);
        setEntrySemantics(1, 2);
        setEntrySemantics(2, 1);

        final float pixelsWidth = width;
        final float pixelsHeight = height;
        // The rectangle is centered on the origin. A width of 4 gives x from -2 to 2.
        final float x1 = -pixelsWidth * 0.5f;
        final float x2 = +pixelsWidth * 0.5f;
        final float y1 = -pixelsHeight * 0.5f;
        final float y2 = +pixelsHeight * 0.5f;

        // Eight floats per vertex, in entry order: position (3), texture coordinate (2), normal
        // (3). V is 1 at the bottom edge y1 and 0 at the top edge y2.
        setVertexData(new float[] {
                x1, y1, BACKGROUND_Z, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f,
                x2, y1, BACKGROUND_Z, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
                x2, y2, BACKGROUND_Z, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f,
                x1, y2, BACKGROUND_Z, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f
        });
        // The strip order bottom-left, bottom-right, top-left, top-right yields triangles 0-1-3
        // and 1-3-2, which together cover the rectangle.
        setIndices(new short[] {0, 1, 3, 2});
        AABB aabb = new AABB();
        // min/max keeps the box ordered even if a negative width or height swaps x1/x2 or y1/y2.
        // The box is flat at BACKGROUND_Z.
        aabb.set(Math.min(x1, x2), Math.min(y2, y1), BACKGROUND_Z,
                Math.max(x1, x2), Math.max(y1, y2), BACKGROUND_Z);
        setBoundingVolume(aabb);
    }
}
