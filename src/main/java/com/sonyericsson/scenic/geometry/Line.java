package com.sonyericsson.scenic.geometry;

import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.Vector3;

/**
 * A line mesh.
 */
public class Line extends Mesh {

    /**
     * Creates a new line.
     *
     * @param start The starting position
     * @param end   The ending position
     */
    public Line(Vector3 start, Vector3 end) {
        // A two-index line strip draws the single segment from start to end. The bounding box is
        // grown from those two points only.
        setMeshType(TYPE_LINE_STRIP);
        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        setVertexData(new float[] {start.x, start.y, start.z,
                                   end.x,   end.y,   end.z});
        setIndices(new short[] {0, 1});
        final AABB box = new AABB();
        box.addPoint(start.x, start.y, start.z);
        box.addPoint(end.x, end.y, end.z);
        setBoundingVolume(box);
    }
}
