package com.sonyericsson.scenic.geometry;

/**
 * A point sprite mesh.
 */
public class PointSprite extends Mesh {

    /**
     * Creates a new point sprite.
     *
     * @param pointSize The size of the point sprites in pixels.
     */
    public PointSprite(float pointSize) {
        updateGeometry(pointSize);
    }

    /**
     * Updates the existing geometry with a new size and configuration.
     *
     * @param pointSize The size of the point sprites in pixels.
     */
    public void updateGeometry(float pointSize) {
        // A single vertex of four floats: position (0, 0, -1) followed by the point size, in the
        // order of the two entries added below.
        setMeshType(TYPE_POINTS);
        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        addEntry("a_PointSize", VertexBuffer.Precision.Float, 1);
        setEntrySemantics(0, Mesh.ATTRIB_SEMANTICS_POSV3);
        setEntrySemantics(1, Mesh.ATTRIB_SEMANTICS_POINT_SIZE);
        setVertexData(new float[] {0, 0, -1.0f,
                pointSize});
    }
}
