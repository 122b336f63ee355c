package com.sonyericsson.scenic.graphicsdata.texture;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A texture that was created from {@link Bitmap}s.
 */
public class BitmapTextureData implements TextureData {

    /**
     * BitmapReader implementation will be called when the bitmap data is being loaded.
     */
    public interface BitmapReader {
        /**
         * Callback to get bitmap. To be implemented by the user of the API
         */
        public Bitmap readBitmap();
    }

    /**
     * Index i of mReaders and mBitmaps describes mipmap level i of layer 0. Every constructor and
     * setData grow both lists together, so they always have the same size.
     */
    private ArrayList<BitmapReader> mReaders;
    private ArrayList<Bitmap> mBitmaps;
    private boolean mRecycleOnUse;
    private boolean mKeepBitmap;

    /**
     * Constructs a BitmapTextureData object to be uploaded as a 2D texture.
     *
     * @param bitmap Bitmap
     */
    public BitmapTextureData(Bitmap bitmap) {
        // A mutable bitmap is copied so later edits by the caller do not reach the texture. An
        // immutable one is referenced as it is.
        this(bitmap, bitmap.isMutable());
    }

    /**
     * Constructs a BitmapTextureData object to be uploaded as a 2D texture.
     *
     * @param bitmap Bitmap to wrap
     * @param copy If the object data should be copied (true) or the native object should reference
     *            the java data (false)
     */
    public BitmapTextureData(Bitmap bitmap, boolean copy) {
        mReaders = new ArrayList<BitmapReader>();
        mBitmaps = new ArrayList<Bitmap>();
        mRecycleOnUse = false;
        mKeepBitmap = false;
        // One null slot in each list gives index 0 for the set calls below.
        mBitmaps.add(null);
        mReaders.add(null);
        if (bitmap != null && copy) {
            // The copy is immutable and owned by this object.
            mBitmaps.set(0, bitmap.copy(bitmap.getConfig(), false));
        } else {
            mBitmaps.set(0, bitmap);
        }
    }

    /**
     * Constructs a BitmapTextureData object to be uploaded as a 2D texture with data from reader.
     *
     * @param bitmap Bitmap to wrap
     * @param reader Reader
     */
    public BitmapTextureData(Bitmap bitmap, BitmapReader reader) {
        // A null bitmap is never copied, so the reader supplies the data at load time.
        this(bitmap, (bitmap != null) ? bitmap.isMutable() : false, reader);
    }

    /**
     * Constructs a BitmapTextureData object to be uploaded as a 2D texture using data from reader.
     *
     * @param reader Reader for the texture
     */
    public BitmapTextureData(BitmapReader reader) {
        mReaders = new ArrayList<BitmapReader>();
        mBitmaps = new ArrayList<Bitmap>();
        mRecycleOnUse = false;
        mKeepBitmap = false;
        mReaders.add(reader);
        mBitmaps.add(null);
    }

    /**
     * Constructs a BitmapTextureData object to be uploaded as a 2D texture with data from reader.
     *
     * @param bitmap Bitmap to wrap
     * @param copy If the object data should be copied (true) or the native object should reference
     *            the java data (false)
     * @param reader Reader for the texture
     */
    public BitmapTextureData(Bitmap bitmap, boolean copy, BitmapReader reader) {
        mReaders = new ArrayList<BitmapReader>();
        mBitmaps = new ArrayList<Bitmap>();
        mRecycleOnUse = false;
        mKeepBitmap = false;
        mReaders.add(null);
        mBitmaps.add(null);
        setData(0, bitmap, copy, reader);
    }

    /**
     * Set whether to recycle bitmaps after use.
     *
     * @param recycleOnUse If to recycle
     */
    public void setRecycleOnUse(boolean recycleOnUse) {
        // Recycling wins over setKeepBitmap. With copy false, this recycles the caller's own
        // bitmap.
        mRecycleOnUse = recycleOnUse;
    }

    /**
     * Set whether to keep the bitmap after use. If not kept, the reference held by the TextureData
     * is cleared after upload. Has no effect when recycling on use.
     *
     * @param keepBitmap If to keep the bitmap
     */
    public void setKeepBitmap(boolean keepBitmap) {
        mKeepBitmap = keepBitmap;
    }

    /**
     * Set the data for an index. The data at each index is loaded as that mipmap level of layer 0.
     *
     * @param layer Index of the data, grows the internal lists if needed
     * @param bitmap The bitmap for that index
     * @param copy If the data should copied(true) or referenced(false)
     * @param reader Reader to read the bitmap, used only if no bitmap is set
     */
    public void setData(int layer, Bitmap bitmap, boolean copy, BitmapReader reader) {
        // Pads both lists with nulls up to index layer. For example, size 1 and layer 3 adds
        // indices 1 to 3. Levels left null are skipped at load. A negative layer makes set throw
        // IndexOutOfBoundsException.
        if (mBitmaps.size() <= layer) {
            int i = mBitmaps.size();
            while (i <= layer) {
                mBitmaps.add(null);
                mReaders.add(null);
                i++;
            }
        }
        if (bitmap != null && copy) {
            mBitmaps.set(layer, bitmap.copy(bitmap.getConfig(), false));
        } else {
            mBitmaps.set(layer, bitmap);
        }
        // The reader is replaced even when null, so an earlier reader at this index is dropped.
        mReaders.set(layer, reader);
    }

    /** {@inheritDoc} */
    @Override
    public void loadTextureData(TextureLoaderContext textureData) {
        int size = mBitmaps.size();
        for (int i = 0; i < size; i++) {
            Bitmap bmp = mBitmaps.get(i);
            BitmapReader reader = mReaders.get(i);
            // A stored bitmap wins. The reader is only asked when the slot is empty, so after a
            // slot is cleared the next load calls the reader again.
            if (bmp == null && reader != null) {
                bmp = reader.readBitmap();
            }
            if (bmp != null) {
                textureData.loadData(0, i, bmp, 0, 0);
                // A bitmap from a reader is never stored, so it is not kept even with
                // setKeepBitmap(true). It is still recycled like a stored one.
                if (mRecycleOnUse) {
                    bmp.recycle();
                    mBitmaps.set(i, null);
                } else if (!mKeepBitmap) {
                    mBitmaps.set(i, null);
                }
            }
        }
    }
}
