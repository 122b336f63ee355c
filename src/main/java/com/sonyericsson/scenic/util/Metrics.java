package com.sonyericsson.scenic.util;

import android.util.Log;

import com.sonyericsson.scenic.geometry.Mesh;

/**
 * Gathers per frame information about rendered geometry.
 */
public class Metrics {

    /** Activate this to get debug logs about rendered geometry */
    public static final boolean USE_METRICS = false;

    /** Debug, number of vertices rendered this frame */
    private int mNbrVertices;
    /** Debug, number of indices rendered this frame */
    private int mNbrIndices;
    /** Debug, number of triangles rendered this frame */
    private int mNbrTriangles;
    /** Debug, number of points rendered this frame */
    private int mNbrPoints;
    /** Debug, number of lines rendered this frame */
    private int mNbrLines;
    /** Debug, number of meshes rendered this frame */
    private int mNbrMeshes;

    /**
     * Prepare for new frame
     */
    public void newFrame() {
        mNbrTriangles = 0;
        mNbrIndices = 0;
        mNbrVertices = 0;
        mNbrPoints = 0;
        mNbrLines = 0;
        mNbrMeshes = 0;
    }

    /**
     * Write stats to console
     */
    public void endFrame() {
        Log.i("Scenic Metrics", "Vertices: " + mNbrVertices + " Indices: " + mNbrIndices
                + " Triangles: " + mNbrTriangles + " Points: " + mNbrPoints + " Lines: "
                + mNbrLines + " Meshes: " + mNbrMeshes);
    }

    /**
     * Notification of mesh that will be drawn
     *
     * @param mesh The mesh to be drawn
     */
    public void onDrawMesh(Mesh mesh) {
        // Count stats to print out in log
        int numVertices = mesh.getNumVertices();
        // Indices, not vertices, drive the primitive counts below.
        int numIndices = mesh.getNumIndices();
        int type = mesh.getMeshType();
        int numTriangles = 0;
        int numLines = 0;
        int numPoints = 0;
        // Counts per type: 0 gives one point per index. 1 gives 10 indices -> 5 lines. 2 gives n
        // lines. 3 gives n - 1 lines. 4 gives 9 indices -> 3 triangles. 5 and 6 give n - 2,
        // e.g. 7 -> 5.
        switch (type) {
            case Mesh.TYPE_POINTS:
                numPoints = numIndices;
                break;
            case Mesh.TYPE_LINES:
                numLines = numIndices / 2;
                break;
            case Mesh.TYPE_LINE_LOOP:
                numLines = numIndices;
                break;
            case Mesh.TYPE_LINE_STRIP:
                numLines = numIndices - 1;
                break;
            case Mesh.TYPE_TRIANGLES:
                numTriangles = numIndices / 3;
                break;
            case Mesh.TYPE_TRIANGLE_STRIP:
            case Mesh.TYPE_TRIANGLE_FAN:
                numTriangles = Math.max(0, numIndices - 2);
                break;
            // Unknown types still add to the vertex, index and mesh totals.
            default:
                break;
        }
        // Totals grow until newFrame() clears them, so newFrame() must run once per frame before
        // the first mesh.
        mNbrVertices += numVertices;
        mNbrTriangles += numTriangles;
        mNbrIndices += numIndices;
        mNbrPoints += numPoints;
        mNbrLines += numLines;
        mNbrMeshes += 1;
    }

}
