package com.sonyericsson.album.ui.geometry.mesh;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;

/**
 * Mesh used for rendering 9 patches.
 */
public class NinePatchMesh extends Mesh {

    /**
     * Properties per vertex. (X, Y, Z, U, V, normalX, normalY, normalZ)
     */
    private static final int PROPERTIES_PER_VERTEX = 8;

    /**
     * Nbr of verticies used for the mesh.
     */
    private static final int NBR_OF_VERTICIES = 16;

    /**
     * Width of the whole mesh. Expected to be 1.0F in local view.
     */
    private static final float WIDTH = 1.0F;

    /**
     * Height of the whole mesh. Expected to be 1.0F in local view.
     */
    private static final float HEIGHT = 1.0F;

    /**
     * Local view x for position 0. Expected to be -0.5F in a local view.
     */
    private static final float X0 = -WIDTH * 0.5F;

    /**
     * Local view y for position 0. Expected to be 0.5F in a local view.
     */
    private static final float Y0 = HEIGHT * 0.5F;

    /**
     * Local view x for position 3. Expected to be 0.5F in a local view.
     */
    private static final float X3 = WIDTH * 0.5F;

    /**
     * Local view y for position 3. Expected to be -0.5F in a local view.
     */
    private static final float Y3 = -HEIGHT * 0.5F;

    /**
     * Texture u for position 0. Expected to be 0.0F in a local view.
     */
    private static final float U0 = 0.0F;

    /**
     * Texture v for position 0. Expected to be 0.0F in a local view.
     */
    private static final float V0 = 0.0F;

    /**
     * Texture u for position 3. Expected to be 1.0F in a local view.
     */
    private static final float U3 = 1.0F;

    /**
     * Texture v for position 3. Expected to be 1.0F in a local view.
     */
    private static final float V3 = 1.0F;

    /**
     * Offset for vertex x component in array.
     */
    private static final int X = 0;

    /**
     * Offset for vertex y component in array.
     */
    private static final int Y = 1;

    /**
     * Offset for vertex z component in array.
     */
    private static final int Z = 2;

    /**
     * Offset for vertex u component in array.
     */
    private static final int U = 3;

    /**
     * Offset for vertex v component in array.
     */
    private static final int V = 4;

    /**
     * Offset for vertex normal x component in array.
     */
    private static final int NX = 5;

    /**
     * Offset for vertex normal y component in array.
     */
    private static final int NY = 6;

    /**
     * Offset for vertex normal z component in array.
     */
    private static final int NZ = 7;

    /**
     * Interleaved data: 16 vertices of 8 floats, 128 floats in all. Vertex index is row * 4 +
     * column of a 4x4 grid, with row 0 at the top (Y0) and column 0 at the left (X0).
     */
    private float[] mVertexData;
    private AABB mAabb;
    /**
     * A value of -1 means unset, and while either DPI is unset the scale factor stays 1.
     */
    private int mTextureDpi = -1;
    private int mDisplayDpi = -1;
    private float mScaleFactor = 1.0F;
    /**
     * A is the left slice, B the right, C the top and D the bottom, as used by the uv and position
     * math.
     */
    private int mTextureA;
    private int mTextureB;
    private int mTextureC;
    private int mTextureD;
    /**
     * These start at 0. Sizes must be nonzero: with 0 the uv divisions give infinity or NaN, and
     * setSizeOnScreen(0, 0) matches the initial fields and skips placing the inner vertices.
     */
    private int mOnScreenWidth;
    private int mOnScreenHeight;

    /**
     * Creates a {@link NinePatchMesh}.
     * 
     * @param aDpiScaledSizeOne The texture width in px, also used as the initial width on screen.
     * @param aDpiScaledSizeTwo The texture height in px, also used as the initial height on screen.
     * @param a Slice A size on texture in px before scaling or stretching.
     * @param b Slice B size on texture in px before scaling or stretching.
     * @param c Slice C size on texture in px before scaling or stretching.
     * @param d Slice D size on texture in px before scaling or stretching.
     */
    public NinePatchMesh(int aDpiScaledSizeOne, int aDpiScaledSizeTwo, int a, int b, int c, int d) {
        mVertexData = new float[NBR_OF_VERTICIES * PROPERTIES_PER_VERTEX];
        mTextureA = a;
        mTextureB = b;
        mTextureC = c;
        mTextureD = d;
        // initMesh reads the slice fields, so they must be set first.
        initMesh(aDpiScaledSizeOne, aDpiScaledSizeTwo);
    }

    /**
     * Set the DPI that was used to load the NinePatch texture. This will be used to determine a scale factor for the
     * side elements. If the DPI is set the same as the screen, 1:1 scaling will be used for the side elements.
     * 
     * @param textureDpi The DPI used when loading the texture.
     */
    public void setTextureDpi(int textureDpi) {
        mTextureDpi = textureDpi;
        // Vertex positions only change when setSizeOnScreen gets a new size, so a new DPI has no
        // effect on geometry until then.
        updateScaleFactor();
    }

    /**
     * Set the DPI for the current display.
     * 
     * @see #setTextureDpi(int)
     * @param displayDpi The DPI for the current display.
     */
    public void setDisplayDpi(int displayDpi) {
        mDisplayDpi = displayDpi;
        updateScaleFactor();
    }

    /**
     * Update the scale factor that is used when scaling side elements to the on screen size. The factor is the display
     * DPI divided by the texture DPI, or 1 if either DPI is not set.
     */
    private void updateScaleFactor() {
        if (mTextureDpi <= 0 || mDisplayDpi <= 0) {
            mScaleFactor = 1.0F;
        } else {
            // Example: display 480, texture 320 gives 1.5, so a 10 px slice takes 15 px on screen.
            mScaleFactor = mDisplayDpi / (float)mTextureDpi;
        }
    }

    /**
     * Initialize the mesh and the vertex data.
     * 
     * @param aDpiScaledSizeOne The texture width in px, also used as the initial width on screen.
     * @param aDpiScaledSizeTwo The texture height in px, also used as the initial height on screen.
     */
    private void initMesh(int aDpiScaledSizeOne, int aDpiScaledSizeTwo) {
        // Triangle strip.
        setMeshType(5);
        // Entries are indexed in the order they are added, and the semantics calls below refer to
        // those indices.
        clearEntries();
        addEntry("a_Position", VertexBuffer.Precision.Float, 3);
        addEntry("a_TexCoord0", VertexBuffer.Precision.Float, 2);
        // 3 + 2 + 3 = 8 floats, which must match PROPERTIES_PER_VERTEX and the X to NZ offsets.
        addEntry("a_Normal", VertexBuffer.Precision.Float, 3);
        // Position, texture coordinate and normal semantics.
        setEntrySemantics(0, 0);
        setEntrySemantics(1, 2);
        setEntrySemantics(2, 1);

        // One strip over the three bands of the grid. The repeated pairs 7, 4 and 11, 8 form
        // degenerate triangles that join the bands without drawing anything.
        short[] indicies = new short[] {
                0, 4, 1, 5, 2, 6, 3, 7, 7, 4, 4, 8, 5, 9, 6, 10, 7, 11, 11, 8, 8, 12, 9, 13, 10, 14, 11, 15
        };
        setIndices(indicies);

        // Set up the outer xy of the 4x4 vertex grid to draw 9-patch.
        mVertexData[0 * PROPERTIES_PER_VERTEX + X] = X0;
        // Outer columns and rows never move. Only the inner columns (1, 2) and rows (4-7, 8-11)
        // are set in updateGeometry.
        mVertexData[4 * PROPERTIES_PER_VERTEX + X] = X0;
        mVertexData[8 * PROPERTIES_PER_VERTEX + X] = X0;
        mVertexData[12 * PROPERTIES_PER_VERTEX + X] = X0;

        mVertexData[3 * PROPERTIES_PER_VERTEX + X] = X3;
        mVertexData[7 * PROPERTIES_PER_VERTEX + X] = X3;
        mVertexData[11 * PROPERTIES_PER_VERTEX + X] = X3;
        mVertexData[15 * PROPERTIES_PER_VERTEX + X] = X3;

        mVertexData[0 * PROPERTIES_PER_VERTEX + Y] = Y0;
        mVertexData[1 * PROPERTIES_PER_VERTEX + Y] = Y0;
        mVertexData[2 * PROPERTIES_PER_VERTEX + Y] = Y0;
        mVertexData[3 * PROPERTIES_PER_VERTEX + Y] = Y0;

        mVertexData[12 * PROPERTIES_PER_VERTEX + Y] = Y3;
        mVertexData[13 * PROPERTIES_PER_VERTEX + Y] = Y3;
        mVertexData[14 * PROPERTIES_PER_VERTEX + Y] = Y3;
        mVertexData[15 * PROPERTIES_PER_VERTEX + Y] = Y3;

        // Set up z and normals.
        for (int i = 0; i < NBR_OF_VERTICIES; i++) {
            mVertexData[i * PROPERTIES_PER_VERTEX + Z] = 0.0F;
            mVertexData[i * PROPERTIES_PER_VERTEX + NX] = 0.0F;
            mVertexData[i * PROPERTIES_PER_VERTEX + NY] = 0.0F;
            mVertexData[i * PROPERTIES_PER_VERTEX + NZ] = 1.0F;
        }

        // Set up uv to draw 9-patch.
        float u1 = mTextureA / (float)aDpiScaledSizeOne;
        // UVs use the unscaled texture sizes. Example: width 100, A = 10, B = 20 gives u1 = 0.1
        // and u2 = 0.8.
        float u2 = U3 - mTextureB / (float)aDpiScaledSizeOne;
        float v1 = mTextureC / (float)aDpiScaledSizeTwo;
        float v2 = V3 - mTextureD / (float)aDpiScaledSizeTwo;
        // v grows downward while y shrinks, so V0 pairs with Y0 on the top row.
        mVertexData[0 * PROPERTIES_PER_VERTEX + U] = U0;
        mVertexData[0 * PROPERTIES_PER_VERTEX + V] = V0;

        mVertexData[1 * PROPERTIES_PER_VERTEX + U] = u1;
        mVertexData[1 * PROPERTIES_PER_VERTEX + V] = V0;

        mVertexData[2 * PROPERTIES_PER_VERTEX + U] = u2;
        mVertexData[2 * PROPERTIES_PER_VERTEX + V] = V0;

        mVertexData[3 * PROPERTIES_PER_VERTEX + U] = U3;
        mVertexData[3 * PROPERTIES_PER_VERTEX + V] = V0;

        mVertexData[4 * PROPERTIES_PER_VERTEX + U] = U0;
        mVertexData[4 * PROPERTIES_PER_VERTEX + V] = v1;

        mVertexData[5 * PROPERTIES_PER_VERTEX + U] = u1;
        mVertexData[5 * PROPERTIES_PER_VERTEX + V] = v1;

        mVertexData[6 * PROPERTIES_PER_VERTEX + U] = u2;
        mVertexData[6 * PROPERTIES_PER_VERTEX + V] = v1;

        mVertexData[7 * PROPERTIES_PER_VERTEX + U] = U3;
        mVertexData[7 * PROPERTIES_PER_VERTEX + V] = v1;

        mVertexData[8 * PROPERTIES_PER_VERTEX + U] = U0;
        mVertexData[8 * PROPERTIES_PER_VERTEX + V] = v2;

        mVertexData[9 * PROPERTIES_PER_VERTEX + U] = u1;
        mVertexData[9 * PROPERTIES_PER_VERTEX + V] = v2;

        mVertexData[10 * PROPERTIES_PER_VERTEX + U] = u2;
        mVertexData[10 * PROPERTIES_PER_VERTEX + V] = v2;

        mVertexData[11 * PROPERTIES_PER_VERTEX + U] = U3;
        mVertexData[11 * PROPERTIES_PER_VERTEX + V] = v2;

        mVertexData[12 * PROPERTIES_PER_VERTEX + U] = U0;
        mVertexData[12 * PROPERTIES_PER_VERTEX + V] = V3;

        mVertexData[13 * PROPERTIES_PER_VERTEX + U] = u1;
        mVertexData[13 * PROPERTIES_PER_VERTEX + V] = V3;

        mVertexData[14 * PROPERTIES_PER_VERTEX + U] = u2;
        mVertexData[14 * PROPERTIES_PER_VERTEX + V] = V3;

        mVertexData[15 * PROPERTIES_PER_VERTEX + U] = U3;
        mVertexData[15 * PROPERTIES_PER_VERTEX + V] = V3;

        // Uploads the whole array, so it must come after the uv and outer positions are filled.
        // The on-screen fields are still 0 here, so any nonzero size triggers the update.
        setSizeOnScreen(aDpiScaledSizeOne, aDpiScaledSizeTwo);

        mAabb = new AABB();
        // The box always covers the fixed unit square, whatever the size on screen.
        mAabb.set(X0, Y3, 0, X3, Y0, 0);
        setBoundingVolume(mAabb);
    }

    /**
     * Update the correct vertex positions when the size on screen changes.
     * 
     * @param width Incoming width in px.
     * @param height Incoming height in px.
     */
    public void setSizeOnScreen(int width, int height) {
        // Skipped when the size is unchanged, so a scale factor changed since the last call is not
        // applied.
        if (mOnScreenWidth != width || mOnScreenHeight != height) {
            mOnScreenWidth = width;
            mOnScreenHeight = height;

            // Place the inner edges so that the side slices keep their scaled pixel size relative to the size on
            // screen.
            float x1 = X0 + mScaleFactor * mTextureA / mOnScreenWidth;
            // Positions live in a unit square, so the pixel sizes are divided by the on-screen
            // size. Example: scale 1.5, A = 10, width 300 gives x1 = -0.5 + 15 / 300 = -0.45.
            float x2 = X3 - mScaleFactor * mTextureB / mOnScreenWidth;
            float y1 = Y0 - mScaleFactor * mTextureC / mOnScreenHeight;
            float y2 = Y3 + mScaleFactor * mTextureD / mOnScreenHeight;
            // Scaled A + B must not exceed the width, and C + D the height, or the inner columns
            // or rows cross over.
            updateGeometry(x1, x2, y1, y2);
        }
    }

    /**
     * Update the geometry with the correct coordinates based on the supplied values.
     * 
     * @param x1 X for the first inner column of vertices.
     * @param x2 X for the second inner column of vertices.
     * @param y1 Y for the first inner row of vertices.
     * @param y2 Y for the second inner row of vertices.
     */
    private void updateGeometry(float x1, float x2, float y1, float y2) {
        mVertexData[1 * PROPERTIES_PER_VERTEX + X] = x1;
        mVertexData[5 * PROPERTIES_PER_VERTEX + X] = x1;
        mVertexData[9 * PROPERTIES_PER_VERTEX + X] = x1;
        mVertexData[13 * PROPERTIES_PER_VERTEX + X] = x1;

        mVertexData[2 * PROPERTIES_PER_VERTEX + X] = x2;
        mVertexData[6 * PROPERTIES_PER_VERTEX + X] = x2;
        mVertexData[10 * PROPERTIES_PER_VERTEX + X] = x2;
        mVertexData[14 * PROPERTIES_PER_VERTEX + X] = x2;

        mVertexData[4 * PROPERTIES_PER_VERTEX + Y] = y1;
        mVertexData[5 * PROPERTIES_PER_VERTEX + Y] = y1;
        mVertexData[6 * PROPERTIES_PER_VERTEX + Y] = y1;
        mVertexData[7 * PROPERTIES_PER_VERTEX + Y] = y1;

        mVertexData[8 * PROPERTIES_PER_VERTEX + Y] = y2;
        mVertexData[9 * PROPERTIES_PER_VERTEX + Y] = y2;
        mVertexData[10 * PROPERTIES_PER_VERTEX + Y] = y2;
        mVertexData[11 * PROPERTIES_PER_VERTEX + Y] = y2;

        // Sends the full array, uv included, on every size change.
        setVertexData(mVertexData);
    }

}
