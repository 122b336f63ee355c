package com.sonyericsson.scenic.graphicsdata.texture;

import android.graphics.Bitmap;

/**
 * A cube texture created from {@link Bitmap}s.
 */
public class CubeBitmapsTextureData implements TextureData {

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
     * One reader per face, each used only while its own bitmap is null.
     */
    private BitmapReader mFrr;
    private BitmapReader mBkr;
    private BitmapReader mLfr;
    private BitmapReader mRtr;
    private BitmapReader mUpr;
    private BitmapReader mDnr;
    /**
     * Faces map to layers as follows: mFr 0 (+X), mBk 1 (-X), mLf 2 (+Y), mRt 3 (-Y), mUp 4 (+Z),
     * mDn 5 (-Z).
     */
    private Bitmap mFr;
    private Bitmap mBk;
    private Bitmap mLf;
    private Bitmap mRt;
    private Bitmap mUp;
    private Bitmap mDn;

    /**
     * Constructs a CubeBitmapsTextureData object for a cube texture. The data is copied if the
     * front bitmap is mutable.
     *
     * @param fr Front bitmap (loaded to layer LAYER_CUBE_POSITIVE_X)
     * @param bk Back bitmap (loaded to layer LAYER_CUBE_NEGATIVE_X)
     * @param lf Left bitmap (loaded to layer LAYER_CUBE_POSITIVE_Y)
     * @param rt Right bitmap (loaded to layer LAYER_CUBE_NEGATIVE_Y)
     * @param up Upper bitmap (loaded to layer LAYER_CUBE_POSITIVE_Z)
     * @param dn Bottom bitmap (loaded to layer LAYER_CUBE_NEGATIVE_Z)
     * @param layer not used
     * @param level not used
     */
    public CubeBitmapsTextureData(Bitmap fr, Bitmap bk, Bitmap lf, Bitmap rt, Bitmap up,
            Bitmap dn, int layer, int level) {
        // The front bitmap's mutability alone decides copying for all six faces. layer and level
        // are ignored.
        this(fr, bk, lf, rt, up, dn, (fr != null) ? fr.isMutable() : false);
    }

    /**
     * Constructs a CubeBitmapsTextureData object for a cube texture.
     *
     * @param fr Front bitmap (loaded to layer LAYER_CUBE_POSITIVE_X)
     * @param bk Back bitmap (loaded to layer LAYER_CUBE_NEGATIVE_X)
     * @param lf Left bitmap (loaded to layer LAYER_CUBE_POSITIVE_Y)
     * @param rt Right bitmap (loaded to layer LAYER_CUBE_NEGATIVE_Y)
     * @param up Upper bitmap (loaded to layer LAYER_CUBE_POSITIVE_Z)
     * @param dn Bottom bitmap (loaded to layer LAYER_CUBE_NEGATIVE_Z)
     * @param copy If the object data should be copied (true) or the native object should reference
     *            the java data (false)
     */
    public CubeBitmapsTextureData(Bitmap fr, Bitmap bk, Bitmap lf, Bitmap rt, Bitmap up,
            Bitmap dn, boolean copy) {
        // With copy true every non-null face is copied; a null face stays null for its reader.
        if (!copy) {
            mFr = fr;
            mBk = bk;
            mLf = lf;
            mRt = rt;
            mUp = up;
            mDn = dn;
        } else {
            mFr = (fr != null) ? fr.copy(fr.getConfig(), false) : null;
            mBk = (bk != null) ? bk.copy(bk.getConfig(), false) : null;
            mLf = (lf != null) ? lf.copy(lf.getConfig(), false) : null;
            mRt = (rt != null) ? rt.copy(rt.getConfig(), false) : null;
            mUp = (up != null) ? up.copy(up.getConfig(), false) : null;
            mDn = (dn != null) ? dn.copy(dn.getConfig(), false) : null;
        }
    }

    /**
     * Constructs a CubeBitmapsTextureData object for a cube texture with data from reader.
     *
     * @param frReader Reader for front texture, used if fr is null
     * @param bkReader Reader for back texture, used if bk is null
     * @param lfReader Reader for left texture, used if lf is null
     * @param rtReader Reader for right texture, used if rt is null
     * @param upReader Reader for up texture, used if up is null
     * @param dnReader Reader for down texture, used if dn is null
     * @param copy If the object data should be copied (true) or the native object should reference
     *            the java data (false)
     */
    public CubeBitmapsTextureData(Bitmap fr, Bitmap bk, Bitmap lf, Bitmap rt, Bitmap up,
            Bitmap dn, BitmapReader frReader, BitmapReader bkReader, BitmapReader lfReader,
            BitmapReader rtReader, BitmapReader upReader, BitmapReader dnReader, boolean copy) {
        // A reader matters only for a face whose bitmap is null after the chained constructor.
        this(fr, bk, lf, rt, up, dn, copy);
        mFrr = frReader;
        mBkr = bkReader;
        mLfr = lfReader;
        mRtr = rtReader;
        mUpr = upReader;
        mDnr = dnReader;
    }

    /**
     * Constructs a CubeBitmapsTextureData object for a cube texture with data from reader.
     *
     * @param frReader Reader for front texture
     * @param bkReader Reader for back texture
     * @param lfReader Reader for left texture
     * @param rtReader Reader for right texture
     * @param upReader Reader for up texture
     * @param dnReader Reader for down texture
     */
    public CubeBitmapsTextureData(BitmapReader frReader, BitmapReader bkReader,
            BitmapReader lfReader, BitmapReader rtReader, BitmapReader upReader,
            BitmapReader dnReader) {
        // No bitmaps are given, so every face comes from its reader. copy is false as there is
        // nothing to copy.
        this(null, null, null, null, null, null, frReader, bkReader, lfReader,
                rtReader, upReader, dnReader, false);
    }

    @Override
    public void loadTextureData(TextureLoaderContext textureData) {
        // All missing faces are read before any face is uploaded.
        if (mFr == null && mFrr != null) {
            mFr = mFrr.readBitmap();
        }
        if (mBk == null && mBkr != null) {
            mBk = mBkr.readBitmap();
        }
        if (mLf == null && mLfr != null) {
            mLf = mLfr.readBitmap();
        }
        if (mRt == null && mRtr != null) {
            mRt = mRtr.readBitmap();
        }
        if (mUp == null && mUpr != null) {
            mUp = mUpr.readBitmap();
        }
        if (mDn == null && mDnr != null) {
            mDn = mDnr.readBitmap();
        }

        // Each face uploads on its own at level 0 with zero offsets. A face that is still null is
        // skipped while the others load. Each reference is dropped after upload, so a later load
        // uses the readers again or uploads nothing for that face.
        if (mFr != null) {
            textureData.loadData(0, 0, mFr, 0, 0);
            mFr = null;
        }
        if (mBk != null) {
            textureData.loadData(1, 0, mBk, 0, 0);
            mBk = null;
        }

        if (mLf != null) {
            textureData.loadData(2, 0, mLf, 0, 0);
            mLf = null;
        }

        if (mRt != null) {
            textureData.loadData(3, 0, mRt, 0, 0);
            mRt = null;
        }

        if (mUp != null) {
            textureData.loadData(4, 0, mUp, 0, 0);
            mUp = null;
        }

        if (mDn != null) {
            textureData.loadData(5, 0, mDn, 0, 0);
            mDn = null;
        }
    }
}
