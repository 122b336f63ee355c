package com.sonyericsson.album.fullscreen.tiler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.util.ObjectPool;
import com.velnenor.picnic.imageio.BitmapConverter;

/**
 * Class which loads and provides a scaled version of a rectangle part of an image, a "tile".
 */
public class Tile implements Runnable, ImageProvider.TileInfo {

    /**
     * If true, BitmapRegionDecoder handles regions outside the image.
     */
    private static final boolean BITMAP_REGION_DECODER_SUPPORTS_CUTTING_OUTSIDE_IMAGE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * These options are reused for every decode of this tile, and run() changes inSampleSize and
     * inBitmap on them. The mIsExecuting guard in execute() keeps two runs of the same tile from
     * overlapping.
     */
    private final BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();

    private final Rect mWantRegion;

    /**
     * Volatile because setup() and reset() write it on the main thread while run() reads it on a
     * pool thread.
     */
    private volatile BitmapRegionDecoder mRegionDecoder;
    private Bitmap mBitmap;
    private BitmapPool mBitmapPool;
    private int mXIndx;
    private int mYIndx;
    private int mLevel;
    private int mTileSize;
    private int mCoreTileSize;
    private int mBorderSize;
    private int mImageWidth;
    private int mImageHeight;
    private boolean mWasCancelled;
    private boolean mIsRunning;
    private boolean mIsExecuting;
    private ImageProvider.Tiler.TilerListener mTileListener;
    private ObjectPool<Tile> mTilePool;
    private final Handler mMainHandler;

    private final Runnable mTaskDone;

    /**
     * Tile constructor.
     */
    public Tile() {
        mBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        mBitmapOptions.inPreferQualityOverSpeed = true;
        mWantRegion = new Rect();
        mMainHandler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after a decode. If reset() came while run() was still working,
        // the deferred reset is finished here instead of delivering the tile.
        mTaskDone = new Runnable() {
            @Override
            public void run() {
                if (!mWasCancelled) {
                    mTileListener.onReceiveTile(mLevel, mXIndx, mYIndx, Tile.this);
                } else {
                    // Take the pool stored by the cancelled reset and clear the field, so the tile
                    // holds no pool reference once it has been recycled.
                    ObjectPool pool = mTilePool;
                    mTilePool = null;
                    reset(pool);
                }
            }
        };
    }

    /**
     * Setup values for the tile.
     *  @param level Tile level, 0 equals original image size, and the level value determines the scale.
     * @param xIndx X tiling coordinate.
     * @param yIndx Y tiling coordinate.
     * @param bitmapPool The pool we get bitmaps from and release to.
     * @param tileListener Listener to inform when tile has been loaded.
     * @param regionDecoder The decoder we get the image data from.
     * @param tileSize The size the produced bitmap tile should have, with borders.
     * @param borderSize The size of the border on each side of the tile.
     * @param imageWidth The width of the image.
     * @param imageHeight The height of the image.
     */
    public void setup(int level, int xIndx, int yIndx, BitmapPool bitmapPool,
            ImageProvider.Tiler.TilerListener tileListener,
            BitmapRegionDecoder regionDecoder, int tileSize, int borderSize, int imageWidth,
            int imageHeight) {
        mRegionDecoder = regionDecoder;
        mTileListener = tileListener;
        mBitmapPool = bitmapPool;
        mXIndx = xIndx;
        mYIndx = yIndx;
        mLevel = level;
        mTileSize = tileSize;
        // The core excludes the border on both sides. For example, tileSize 256 with borderSize 1
        // gives a core of 254.
        mCoreTileSize = tileSize - borderSize * 2;
        mBorderSize = borderSize;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    /**
     * @param threadPool Pool to execute on.
     */
    public void execute(TileThreadPool threadPool) {
        // The check and the set happen under one lock. A second execute() before run() clears the
        // flag throws instead of queueing twice.
        synchronized (this) {
            if (mIsExecuting) {
                throw new IllegalStateException(
                        "Tile execution not completed before next execution cycle queued.");
            }
            mIsExecuting = true;
        }
        mWasCancelled = false;
        threadPool.execute(this);
    }

    @Override
    public void run() {
        boolean isPerfectTile = true;
        synchronized (this) {
            // reset() may have cleared mIsExecuting while this tile was still queued. In that case
            // nothing is decoded and no completion is posted.
            if (!mIsExecuting) {
                return;
            }
            mIsRunning = true;
        }

        // Each level doubles the source pixels per tile. For example, core 254 at level 2 covers
        // 1016 image pixels per tile step.
        int coreTileSizeScaled = mCoreTileSize << mLevel;
        int borderSizeScaled = mBorderSize << mLevel;
        {
            // Tile borders. Clamp to 0 if we are at the left/top edge.
            int coordX = (mXIndx * coreTileSizeScaled) - borderSizeScaled;
            final int xStart = coordX < 0 ? 0 : coordX;
            int coordY = (mYIndx * coreTileSizeScaled) - borderSizeScaled;
            final int yStart = coordY < 0 ? 0 : coordY;

            if (xStart < mImageWidth && yStart < mImageHeight) {
                // The end uses the full tileSize, so the region includes the border on both sides
                // even after the start was clamped.
                int xEnd = xStart + (mTileSize << mLevel);
                int yEnd = yStart + (mTileSize << mLevel);

                if (!BITMAP_REGION_DECODER_SUPPORTS_CUTTING_OUTSIDE_IMAGE) {
                    // Force region to lie within image.
                    xEnd = xEnd > mImageWidth ? mImageWidth : xEnd;
                    yEnd = yEnd > mImageHeight ? mImageHeight : yEnd;
                }

                mWantRegion.set(xStart, yStart, xEnd, yEnd);

                // Sampling by 2^level means a full region decodes to exactly tileSize pixels on
                // each side.
                mBitmapOptions.inSampleSize = 1 << mLevel;
                if (mWantRegion.width() >> mLevel != mTileSize
                        || mWantRegion.height() >> mLevel != mTileSize) {
                    // The region does not map to a full tile, so don't decode into a pool bitmap.
                    isPerfectTile = false;
                }
                // Calls on the decoder shared by all tiles of the image are serialised here.
                synchronized (mRegionDecoder) {
                    if (isPerfectTile) {
                        mBitmapOptions.inBitmap = getBitmapFromPool();
                        if ((yEnd > mImageHeight) || (xEnd > mImageWidth)) {
                            // Clear the parts of the reused bitmap that lie outside the image.
                            mBitmapOptions.inBitmap.eraseColor(0xff000000);
                        }
                    } else {
                        mBitmapOptions.inBitmap = null;
                    }
                    mBitmap = mRegionDecoder.decodeRegion(mWantRegion, mBitmapOptions);
                    // Drop the reuse target so the options keep no reference to the bitmap now
                    // held in mBitmap.
                    mBitmapOptions.inBitmap = null;
                }
            } else {
                // No decode happens, but completion is still posted, so the listener receives this
                // tile with whatever mBitmap holds.
                Logger.w("Invalid tile request.");
            }
        }
        // On older platforms the region was cut to the image, which gives a smaller bitmap. Its
        // pixels are copied into a full tile-sized pool bitmap, and the small one is recycled.
        if (!isPerfectTile && !BITMAP_REGION_DECODER_SUPPORTS_CUTTING_OUTSIDE_IMAGE) {
            // Copy the decoded region into a full tile-sized bitmap.
            Bitmap bitmap = getBitmapFromPool();
            BitmapConverter.blit(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), 0,
                    bitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), true);
            mBitmapPool.recycle(mBitmap);
            mBitmap = bitmap;
        }
        // Both flags are changed and the completion posted under the same lock reset() uses.
        // Because of this, reset() sees the tile either as running or as fully done.
        synchronized (this) {
            mIsExecuting = false;
            mMainHandler.post(mTaskDone);
            mIsRunning = false;
        }
    }

    /**
     * A new ARGB_8888 bitmap is created when the pool has none of the tile size.
     */
    private Bitmap getBitmapFromPool() {
        final Bitmap bitmap = mBitmapPool.getBitmap(mTileSize, mTileSize);
        return bitmap == null ?
                Bitmap.createBitmap(mTileSize, mTileSize, Bitmap.Config.ARGB_8888) :
                bitmap;
    }

    /**
     * Reset when changing or finishing loader. Releases bitmap back to pool.
     * If a running bitmap was not able to stop cleanly, this object will be returned to the pool
     * so that it is eventually released back.
     *
     * @param tilePool The object pool this tile was generated from. Can be null.
     */
    @MainThread
    public void reset(ObjectPool<Tile> tilePool) {
        // While run() is inside its work, the bitmap cannot be released. The tile is only marked
        // cancelled, and mTaskDone completes the reset later on the main thread.
        synchronized (this) {
            if (!mIsRunning) {
                mIsExecuting = false;
                // Removes a pending completion so the listener is never told about a tile that has
                // been reset.
                mMainHandler.removeCallbacks(mTaskDone);
                if (mBitmap != null) {
                    mBitmapPool.recycle(mBitmap);
                    mBitmap = null;
                }
                mBitmapPool = null;
                mRegionDecoder = null;
                mTileListener = null;
                mTileListener = null;
                if (tilePool != null) {
                    tilePool.recycle(this);
                }
            } else {
                mWasCancelled = true;
                mTilePool = tilePool;
            }
        }
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public Bitmap relinquishBitmap() {
        // Hands ownership to the caller. reset() then has nothing to recycle until returnBitmap()
        // gives a bitmap back.
        Bitmap bmp = mBitmap;
        mBitmap = null;
        return bmp;
    }

    @Override
    public void returnBitmap(Bitmap bmp) {
        mBitmap = bmp;
    }
}
