package com.sonyericsson.scenic.geometry;

import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.Vector3;

/**
 * A 3D cube mesh.
 *
 */
public class Box extends Mesh {

    /**
     * The width of the box.
     */
    private float mWidth;

    /**
     * The height of the box.
     */
    private float mHeight;

    /**
     * The depth of the box.
     */
    private float mDepth;

    /**
     * The center point of the box.
     */
    private Vector3 mCenter;

    /**
     * Creates a box with specified width, height, depth.
     *
     * @param width  The width of the box.
     * @param height The height of the box.
     * @param depth The length of the box.
     */
    public Box(float width,  float height, float depth) {
        this(width, height, depth, 0, 0, 0);
    }

    /**
     * Creates a box with specified width, height, depth with the given center
     * position.
     * @param width  The width of the box.
     * @param height The height of the box.
     * @param depth The length of the box.
     * @param center The center position of the box.
     */
    public Box(float width,  float height, float depth, Vector3 center) {
        this(width, height, depth, center.x, center.y, center.z);
    }

    /**
     * Creates a box with specified width, height, depth with the given center
     * position.
     * @param width  The width of the box.
     * @param height The height of the box.
     * @param depth The length of the box.
     * @param centerX The x component of the center position of the box.
     * @param centerY The y component of the center position of the box.
     * @param centerZ The z component of the center position of the box.
     */
    public Box(float width,  float height, float depth, float centerX,
            float centerY, float centerZ) {
        // Defaults to unflipped v.
        this(width, height, depth, centerX, centerY, centerZ, false, false);
    }

    /**
     * Creates a box with the specified settings.
     * @param width  The width of the box.
     * @param height The height of the box.
     * @param depth The length of the box.
     * @param center The center position of the box.
     * @param flipU Has no effect on the generated geometry.
     * @param flipV True to flip the texture coordinates in v coordinate.
     */
    public Box(float width, float height, float depth, Vector3 center,
            boolean flipU, boolean flipV) {
        this(width, height, depth, center.x, center.y, center.z, flipU, flipV);
    }

    /**
     * Creates a box with the specified settings.
     * @param width  The width of the box.
     * @param height The height of the box.
     * @param depth The length of the box.
     * @param centerX The x component of the center position of the box.
     * @param centerY The y component of the center position of the box.
     * @param centerZ The z component of the center position of the box.
     * @param flipU Has no effect on the generated geometry.
     * @param flipV True to flip the texture coordinates in v coordinate.
     */
    public Box(float width,  float height, float depth, float centerX,
            float centerY, float centerZ, boolean flipU, boolean flipV) {
        updateGeometry(width, height, depth, centerX, centerY, centerZ, flipU,
                flipV);
    }

    /**
     * Updates the geometry of this mesh with the specified settings.
     * @param width  The width of the box.
     * @param height The height of the box.
     * @param depth The length of the box.
     * @param centerX The x component of the center position of the box.
     * @param centerY The y component of the center position of the box.
     * @param centerZ The z component of the center position of the box.
     * @param flipU Has no effect on the generated geometry.
     * @param flipV True to flip the texture coordinates in v coordinate.
     */
    public void updateGeometry(float width,  float height, float depth,
            float centerX, float centerY, float centerZ, boolean flipU,
            boolean flipV) {
        mWidth = width;
        mHeight = height;
        mDepth= depth;
        // A new center vector is created on every call.
        mCenter = new Vector3(centerX, centerY, centerZ);

        // Triangle mesh type.
        setMeshType(TYPE_TRIANGLES);
        // Cleared so that a repeated updateGeometry starts from an empty attribute list.
        clearEntries();

        // Attribute order fixes the vertex layout: 8 floats per vertex, with position at 0-2,
        // texture coordinate at 3-4 and normal at 5-7. That gives 6 faces × 4 vertices × 8 floats
        // = 192 floats.
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        addEntry("a_TexCoord0", VertexBuffer.Precision.Float, 2);
        addEntry("a_Normal", VertexBuffer.Precision.Float, 3);

        // Example: width 2 with center x 1 gives x0 = 0 and x1 = 2.
        float x0 = -width * 0.5f + mCenter.x;
        float x1 = +width * 0.5f + mCenter.x;

        float y0 = -height * 0.5f + mCenter.y;
        float y1 = +height * 0.5f + mCenter.y;

        float z0 = -depth * 0.5f + mCenter.z;
        float z1 = +depth * 0.5f + mCenter.z;

        // Unflipped gives v0 = 1 and v1 = 0; flipped gives v0 = 0 and v1 = 1.
        float v0 = 1 - (flipV ? 1 : 0);
        float v1 = 1 * (flipV ? 1 : 0);

        // Per vertex: position (3), texture coordinate (2), normal (3).
        float[] vertexData = new float[6 * 4 * 8];

        // negative z
        vertexData[0] = x0;
        vertexData[1] = y0;
        vertexData[2] = z0;
        // The blank-line grouping does not follow the layout: this index is u, the next is v, and
        // the three after it are the normal. Face normals in order are -z, +x, +z, -x, +y, -y.
        vertexData[3] = 1.0f;

        vertexData[4] = v0;
        vertexData[5] = 0.0f;

        vertexData[6] = 0.0f;
        vertexData[7] = -1.0f;

        vertexData[8] = x1;
        vertexData[9] = y0;
        vertexData[10] = z0;
        // The four side faces run u = 1, 0, 0, 1 and v = v0, v0, v1, v1 over their vertices.
        vertexData[11] = 0.0f;

        vertexData[12] = v0;
        vertexData[13] = 0.0f;

        vertexData[14] = 0.0f;
        vertexData[15] = -1.0f;

        vertexData[16] = x1;
        vertexData[17] = y1;
        vertexData[18] = z0;
        vertexData[19] = 0.0f;

        vertexData[20] = v1;
        vertexData[21] = 0.0f;

        vertexData[22] = 0.0f;
        vertexData[23] = -1.0f;

        vertexData[24] = x0;
        vertexData[25] = y1;
        vertexData[26] = z0;
        vertexData[27] = 1.0f;

        vertexData[28] = v1;
        vertexData[29] = 0.0f;

        vertexData[30] = 0.0f;
        vertexData[31] = -1.0f;

        // positive x
        vertexData[32] = x1;
        vertexData[33] = y0;
        vertexData[34] = z0;
        vertexData[35] = 1.0f;

        vertexData[36] = v0;
        vertexData[37] = 1.0f;

        vertexData[38] = 0.0f;
        vertexData[39] = 0.0f;

        vertexData[40] = x1;
        vertexData[41] = y0;
        vertexData[42] = z1;
        vertexData[43] = 0.0f;

        vertexData[44] = v0;
        vertexData[45] = 1.0f;

        vertexData[46] = 0.0f;
        vertexData[47] = 0.0f;

        vertexData[48] = x1;
        vertexData[49] = y1;
        vertexData[50] = z1;
        vertexData[51] = 0.0f;

        vertexData[52] = v1;
        vertexData[53] = 1.0f;

        vertexData[54] = 0.0f;
        vertexData[55] = 0.0f;

        vertexData[56] = x1;
        vertexData[57] = y1;
        vertexData[58] = z0;
        vertexData[59] = 1.0f;

        vertexData[60] = v1;
        vertexData[61] = 1.0f;

        vertexData[62] = 0.0f;
        vertexData[63] = 0.0f;

        // positive z
        vertexData[64] = x1;
        vertexData[65] = y0;
        vertexData[66] = z1;
        vertexData[67] = 1.0f;

        vertexData[68] = v0;
        vertexData[69] = 0.0f;

        vertexData[70] = 0.0f;
        vertexData[71] = 1.0f;

        vertexData[72] = x0;
        vertexData[73] = y0;
        vertexData[74] = z1;
        vertexData[75] = 0.0f;

        vertexData[76] = v0;
        vertexData[77] = 0.0f;

        vertexData[78] = 0.0f;
        vertexData[79] = 1.0f;

        vertexData[80] = x0;
        vertexData[81] = y1;
        vertexData[82] = z1;
        vertexData[83] = 0.0f;

        vertexData[84] = v1;
        vertexData[85] = 0.0f;

        vertexData[86] = 0.0f;
        vertexData[87] = 1.0f;

        vertexData[88] = x1;
        vertexData[89] = y1;
        vertexData[90] = z1;
        vertexData[91] = 1.0f;

        vertexData[92] = v1;
        vertexData[93] = 0.0f;

        vertexData[94] = 0.0f;
        vertexData[95] = 1.0f;

        // negative x
        vertexData[96] = x0;
        vertexData[97] = y0;
        vertexData[98] = z1;
        vertexData[99] = 1.0f;

        vertexData[100] = v0;
        vertexData[101] = -1.0f;

        vertexData[102] = 0.0f;
        vertexData[103] = 0.0f;

        vertexData[104] = x0;
        vertexData[105] = y0;
        vertexData[106] = z0;
        vertexData[107] = 0.0f;

        vertexData[108] = v0;
        vertexData[109] = -1.0f;

        vertexData[110] = 0.0f;
        vertexData[111] = 0.0f;

        vertexData[112] = x0;
        vertexData[113] = y1;
        vertexData[114] = z0;
        vertexData[115] = 0.0f;

        vertexData[116] = v1;
        vertexData[117] = -1.0f;

        vertexData[118] = 0.0f;
        vertexData[119] = 0.0f;

        vertexData[120] = x0;
        vertexData[121] = y1;
        vertexData[122] = z1;
        vertexData[123] = 1.0f;

        vertexData[124] = v1;
        vertexData[125] = -1.0f;

        vertexData[126] = 0.0f;
        vertexData[127] = 0.0f;

        // top
        vertexData[128] = x1;
        vertexData[129] = y1;
        vertexData[130] = z0;
        // Top and bottom faces use a different pattern: u = 1, 1, 0, 0 and v = v1, v0, v0, v1.
        vertexData[131] = 1.0f;

        vertexData[132] = v1;
        vertexData[133] = 0.0f;

        vertexData[134] = 1.0f;
        vertexData[135] = 0.0f;

        vertexData[136] = x1;
        vertexData[137] = y1;
        vertexData[138] = z1;
        vertexData[139] = 1.0f;

        vertexData[140] = v0;
        vertexData[141] = 0.0f;

        vertexData[142] = 1.0f;
        vertexData[143] = 0.0f;

        vertexData[144] = x0;
        vertexData[145] = y1;
        vertexData[146] = z1;
        vertexData[147] = 0.0f;

        vertexData[148] = v0;
        vertexData[149] = 0.0f;

        vertexData[150] = 1.0f;
        vertexData[151] = 0.0f;

        vertexData[152] = x0;
        vertexData[153] = y1;
        vertexData[154] = z0;
        vertexData[155] = 0.0f;

        vertexData[156] = v1;
        vertexData[157] = 0.0f;

        vertexData[158] = 1.0f;
        vertexData[159] = 0.0f;

        // bottom
        vertexData[160] = x0;
        vertexData[161] = y0;
        vertexData[162] = z0;
        vertexData[163] = 1.0f;

        vertexData[164] = v1;
        vertexData[165] = 0.0f;

        vertexData[166] = -1.0f;
        vertexData[167] = 0.0f;

        vertexData[168] = x0;
        vertexData[169] = y0;
        vertexData[170] = z1;
        vertexData[171] = 1.0f;

        vertexData[172] = v0;
        vertexData[173] = 0.0f;

        vertexData[174] = -1.0f;
        vertexData[175] = 0.0f;

        vertexData[176] = x1;
        vertexData[177] = y0;
        vertexData[178] = z1;
        vertexData[179] = 0.0f;

        vertexData[180] = v0;
        vertexData[181] = 0.0f;

        vertexData[182] = -1.0f;
        vertexData[183] = 0.0f;

        vertexData[184] = x1;
        vertexData[185] = y0;
        vertexData[186] = z0;
        vertexData[187] = 0.0f;

        vertexData[188] = v1;
        vertexData[189] = 0.0f;

        vertexData[190] = -1.0f;
        vertexData[191] = 0.0f;

        setVertexData(vertexData);

        // Two triangles per face f with vertex base 4f: (4f+2, 4f+1, 4f) and (4f+3, 4f+2, 4f). For
        // example, face 1 uses 6, 5, 4 and 7, 6, 4. Reordering a face's vertices changes its
        // winding.
        short indices[] = { 2, 1, 0, 3, 2, 0, 6, 5, 4, 7, 6, 4, 10, 9, 8, 11,
                10, 8, 14, 13, 12, 15, 14, 12, 18, 17, 16, 19, 18, 16, 22, 21,
                20, 23, 22, 20 };
        setIndices(indices);

        AABB bounds = new AABB();
        // Takes (x0, y0, z0) as the minimum corner, which holds only for non-negative width,
        // height and depth.
        bounds.set(x0, y0, z0, x1, y1, z1);
        setBoundingVolume(bounds);
    }

    /**
     * Gets the height of the box.
     * @return The height of the mesh.
     */
    public float getHeight() {
        return mHeight;
    }

    /**
     * Gets the width of the box.
     * @return The width of the mesh.
     */
    public float getWidth() {
        return mWidth;
    }

    /**
     * Gets the depth of the box.
     * @return The depth of the mesh.
     */
    public float getDepth() {
        return mDepth;
    }
}
