package com.sonyericsson.album.ui;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;

/**
 * A line drawn around the unit quad (-0.5..0.5) of a dashboard tile. As a child of the image
 * node it takes the image's scale, so it always outlines the tile.
 */
/* package */ class BorderLine extends Mesh {

    private static final int LINE_LOOP = 2;

    private static final float H = 0.5f;

    /**
     * Creates the border line.
     */
    BorderLine() {
        setMeshType(LINE_LOOP);
        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        setEntrySemantics(0, 0);
        setVertexData(new float[] {
                -H, -H, 0f,
                H, -H, 0f,
                H, H, 0f,
                -H, H, 0f,
        });
        setIndices(new short[] {0, 1, 2, 3});
        AABB aabb = new AABB();
        aabb.set(-H, -H, 0f, H, H, 0f);
        setBoundingVolume(aabb);
        buildMetadata();
    }
}
