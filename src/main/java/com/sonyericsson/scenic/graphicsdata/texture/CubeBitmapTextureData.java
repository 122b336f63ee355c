package com.sonyericsson.scenic.graphicsdata.texture;

import android.graphics.Bitmap;

/**
 * A cube texture created from a single {@link Bitmap}. Each face is loaded from the given
 * offsets in the bitmap.
 */
public class CubeBitmapTextureData implements TextureData {

    /**
     * BitmapReader implementation will be called when the bitmap data is being loaded.
     */
    public interface BitmapReader {
        /**
         * Callback to get bitmap. To be implemented by the user of the API
         *
         * @return Bitmap
         */
        public Bitmap readBitmap();
    }

    /**
     * Only asked when no bitmap was given. The bitmap it returns is dropped after upload, so each
     * load reads again.
     */
    private BitmapReader mReader;
    private Bitmap mBitmap;
    /**
     * Pixel offsets in mBitmap where each face starts. Faces go to layers in the order +X, -X, +Y,
     * -Y, +Z, -Z, matching the LAYER_CUBE_* constants. For example, six faces 64 pixels wide
     * placed side by side in one row give x offsets 0, 64, 128, 192, 256 and 320, with every y at
     * 0.
     */
    private int pxx;
    private int pxy;
    private int nxx;
    private int nxy;
    private int pyx;
    private int pyy;
    private int nyx;
    private int nyy;
    private int pzx;
    private int pzy;
    private int nzx;
    private int nzy;

    /**
     * Constructs a CubeBitmapTextureData object for a cube texture.
     *
     * @param bitmap Bitmap containing all texture data
     * @param layer not used
     * @param level not used
     * @param pxx texture coordinate for the X for the Positive X face
     * @param pxy texture coordinate for the Y for the Positive X face
     * @param nxx texture coordinate for the X for the Negative X face
     * @param nxy texture coordinate for the Y for the Negative X face
     * @param pyx texture coordinate for the X for the Positive Y face
     * @param pyy texture coordinate for the Y for the Positive Y face
     * @param nyx texture coordinate for the X for the Negative Y face
     * @param nyy texture coordinate for the Y for the Negative Y face
     * @param pzx texture coordinate for the X for the Positive Z face
     * @param pzy texture coordinate for the Y for the Positive Z face
     * @param nzx texture coordinate for the X for the Negative Z face
     * @param nzy texture coordinate for the Y for the Negative Z face
     */
    public CubeBitmapTextureData(Bitmap bitmap, int layer, int level,
            int pxx, int pxy, int nxx, int nxy, int pyx, int pyy, int nyx, int nyy, int pzx,
            int pzy, int nzx, int nzy) {
        // A mutable bitmap is copied so later edits by the caller do not reach the texture, and
        // null skips the copy. layer and level are not stored anywhere.
        this(bitmap, (bitmap != null) ? bitmap.isMutable() : false, layer, level,
                pxx, pxy, nxx, nxy, pyx, pyy, nyx, nyy, pzx, pzy, nzx, nzy);
    }

    /**
     * Constructs a CubeBitmapTextureData object for a cube texture.
     *
     * @param bitmap Bitmap containing all texture data
     * @param copy If the object data should be copied (true) or the native object should reference
     *            the java data (false)
     * @param layer not used
     * @param level not used
     * @param pxx texture coordinate for the X for the Positive X face
     * @param pxy texture coordinate for the Y for the Positive X face
     * @param nxx texture coordinate for the X for the Negative X face
     * @param nxy texture coordinate for the Y for the Negative X face
     * @param pyx texture coordinate for the X for the Positive Y face
     * @param pyy texture coordinate for the Y for the Positive Y face
     * @param nyx texture coordinate for the X for the Negative Y face
     * @param nyy texture coordinate for the Y for the Negative Y face
     * @param pzx texture coordinate for the X for the Positive Z face
     * @param pzy texture coordinate for the Y for the Positive Z face
     * @param nzx texture coordinate for the X for the Negative Z face
     * @param nzy texture coordinate for the Y for the Negative Z face
     */
    public CubeBitmapTextureData(Bitmap bitmap, boolean copy, int layer, int level,
            int pxx, int pxy, int nxx, int nxy, int pyx, int pyy, int nyx, int nyy, int pzx,
            int pzy,
            int nzx, int nzy) {
        // With a null bitmap, mBitmap stays null and only the reader can supply data.
        if (bitmap != null) {
            if (!copy) {
                mBitmap = bitmap;
            } else {
                // Immutable copy owned by this object.
                mBitmap = bitmap.copy(bitmap.getConfig(), false);
            }
        }
        this.pxx = pxx;
        this.pxy = pxy;
        this.nxx = nxx;
        this.nxy = nxy;
        this.pyx = pyx;
        this.pyy = pyy;
        this.nyx = nyx;
        this.nyy = nyy;
        this.pzx = pzx;
        this.pzy = pzy;
        this.nzx = nzx;
        this.nzy = nzy;
    }

    /**
     * Constructs a CubeBitmapTextureData object for a cube texture with data from reader.
     *
     * @param bitmap Bitmap containing all texture data
     * @param reader Reader for texture data
     * @param copy If the object data should be copied (true) or the native object should reference
     *            the java data (false)
     * @param layer not used
     * @param level not used
     * @param pxx texture coordinate for the X for the Positive X face
     * @param pxy texture coordinate for the Y for the Positive X face
     * @param nxx texture coordinate for the X for the Negative X face
     * @param nxy texture coordinate for the Y for the Negative X face
     * @param pyx texture coordinate for the X for the Positive Y face
     * @param pyy texture coordinate for the Y for the Positive Y face
     * @param nyx texture coordinate for the X for the Negative Y face
     * @param nyy texture coordinate for the Y for the Negative Y face
     * @param pzx texture coordinate for the X for the Positive Z face
     * @param pzy texture coordinate for the Y for the Positive Z face
     * @param nzx texture coordinate for the X for the Negative Z face
     * @param nzy texture coordinate for the Y for the Negative Z face
     */
    public CubeBitmapTextureData(Bitmap bitmap, BitmapReader reader, boolean copy, int layer,
            int level,
            int pxx, int pxy, int nxx, int nxy, int pyx, int pyy, int nyx, int nyy, int pzx,
            int pzy,
            int nzx, int nzy) {
        this(bitmap, copy, layer, level, pxx, pxy, nxx, nxy, pyx, pyy, nyx, nyy, pzx, pzy, nzx,
                nzy);
        // A given bitmap still wins, because the reader is used only while mBitmap is null.
        mReader = reader;
    }

    /**
     * Constructs a CubeBitmapTextureData object for a cube texture using data from reader.
     *
     * @param reader Reader for the texture
     * @param layer not used
     * @param level not used
     * @param pxx texture coordinate for the X for the Positive X face
     * @param pxy texture coordinate for the Y for the Positive X face
     * @param nxx texture coordinate for the X for the Negative X face
     * @param nxy texture coordinate for the Y for the Negative X face
     * @param pyx texture coordinate for the X for the Positive Y face
     * @param pyy texture coordinate for the Y for the Positive Y face
     * @param nyx texture coordinate for the X for the Negative Y face
     * @param nyy texture coordinate for the Y for the Negative Y face
     * @param pzx texture coordinate for the X for the Positive Z face
     * @param pzy texture coordinate for the Y for the Positive Z face
     * @param nzx texture coordinate for the X for the Negative Z face
     * @param nzy texture coordinate for the Y for the Negative Z face
     */
    public CubeBitmapTextureData(BitmapReader reader, int layer, int level,
            int pxx, int pxy, int nxx, int nxy, int pyx, int pyy, int nyx, int nyy, int pzx,
            int pzy,
            int nzx, int nzy) {
        // Null with copy false means nothing is copied and all data comes from the reader.
        this(null, reader, false, layer, level, pxx, pxy, nxx, nxy, pyx, pyy, nyx, nyy, pzx, pzy,
                nzx, nzy);
    }

    @Override
    public void loadTextureData(TextureLoaderContext textureData) {
        if (mBitmap == null && mReader != null) {
            mBitmap = mReader.readBitmap();
        }
        if (mBitmap != null) {
            // All six faces read from the same bitmap, each at level 0. The first argument is the
            // face layer, 0 to 5.
            textureData.loadData(TextureLoaderContext.LAYER_CUBE_POSITIVE_X, 0, mBitmap, pxx, pxy);
            textureData.loadData(TextureLoaderContext.LAYER_CUBE_NEGATIVE_X, 0, mBitmap, nxx, nxy);
            textureData.loadData(TextureLoaderContext.LAYER_CUBE_POSITIVE_Y, 0, mBitmap, pyx, pyy);
            textureData.loadData(TextureLoaderContext.LAYER_CUBE_NEGATIVE_Y, 0, mBitmap, nyx, nyy);
            textureData.loadData(TextureLoaderContext.LAYER_CUBE_POSITIVE_Z, 0, mBitmap, pzx, pzy);
            textureData.loadData(TextureLoaderContext.LAYER_CUBE_NEGATIVE_Z, 0, mBitmap, nzx, nzy);
            // Cleared only after all six faces, so the next load reads from the reader again or
            // uploads nothing.
            mBitmap = null;
        }
    }

}
