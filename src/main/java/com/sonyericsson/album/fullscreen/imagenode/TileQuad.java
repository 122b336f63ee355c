package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;

/**
 * A Quad representing a tiled full image. Texture coordinates span from 0 to 1.
 */
public class TileQuad extends Mesh {

    /**
     * Builds a quad with the specified dimensions. A typical use will pass in dimensions in one of
     * the image coordinate systems (unit image, pixel coordinates or inverted pixel coordinates).
     *
     * @param x0 The x-coordinate of the left edge of the tile.
     * @param y0 The y-coordinate of the bottom edge of the tile.
     * @param x1 The x-coordinate of the right edge of the tile.
     * @param y1 The y-coordinate of the top edge of the tile.
     */
    public TileQuad(float x0, float y0, float x1, float y1) {
        updateGeometry(x0, y0, x1, y1);
    }

    public void updateGeometry(float x0, float y0, float x1, float y1) {

        // A triangle strip keeps the quad at four vertices.
        setMeshType(Mesh.TYPE_TRIANGLE_STRIP);

        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        addEntry("a_TexCoord0", VertexBuffer.Precision.Float, 2);
        addEntry("a_Normal", VertexBuffer.Precision.Float, 3);

        setEntrySemantics(0, Mesh.ATTRIB_SEMANTICS_POSV3);
        setEntrySemantics(1, Mesh.ATTRIB_SEMANTICS_TEXCOORDV2);
        setEntrySemantics(2, Mesh.ATTRIB_SEMANTICS_NORMALV3);

        // Eight floats per vertex, in the entry order above: position xyz, uv, then normal (0, 0,
        // 1). The y1 edge gets v = 1.
        final float[] vertData = new float[]{
                x0, y1, 0, 0, 1, 0, 0, 1, // Left top.
                x1, y1, 0, 1, 1, 0, 0, 1, // Right top.
                x1, y0, 0, 1, 0, 0, 0, 1, // Right bottom.
                x0, y0, 0, 0, 0, 0, 0, 1, // Left bottom.
        };
        setVertexData(vertData);
        // The strip order is left top, right top, left bottom, right bottom, which gives two
        // triangles covering the quad.
        setIndices(new short[]{0, 1, 3, 2});

        AABB bv = new AABB();
        // Min and max keep the bounds valid when x1 < x0 or y1 < y0.
        bv.set(Math.min(x0, x1), Math.min(y0, y1), 0, Math.max(x0, x1), Math.max(y1, y0), 0);
        setBoundingVolume(bv);
    }
}
