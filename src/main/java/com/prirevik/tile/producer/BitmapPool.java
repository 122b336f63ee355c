/*
 * Keeps a reusable stock of square tile bitmaps of one size and config, created five at a time on
 * demand until the count reaches mSize, and hands them out and takes them back under one lock.
 * obtain takes from the end of the unused list and free puts bitmaps back. start and stop decide
 * whether returned bitmaps are kept or recycled, and stop also recycles every pooled bitmap and
 * resets the counters.
 */
package com.prirevik.tile.producer;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BitmapPool {

	private final Object mGuard = new Object();
	private final ArrayList<Bitmap> mUnusedPool = new ArrayList<Bitmap>();
	/**
	 * Index of the last element of mUnusedPool, kept equal to its size minus one; -1 means the
	 * list is empty.
	 */
	private int mPoolPos = -1;
	private final int NBR_STARTING_ITEMS = 5;
	/**
	 * Counts bitmaps made by generateBitmaps; growth stops once it reaches mSize, but that is
	 * checked only before each batch of five.
	 */
	private int mAllocatedObjects = 0;
	private boolean mActive = false;
	private Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_8888;
	private int mTileSize = 0;
	private final int mSize;
	
	public BitmapPool(Bitmap.Config bitmapConfig, int tileSize, int poolSize) {
		mBitmapConfig = bitmapConfig;
		mTileSize = tileSize;
		mSize = poolSize;

		start();
	}
		
	/**
	 * Returns null when the pool is stopped, or when nothing is unused and no more may be created.
	 */
	public Bitmap obtain() {
		Bitmap retVal = null;
		synchronized (mGuard) {
			if(mActive) {
				if(mUnusedPool.isEmpty() && (mAllocatedObjects < mSize))
					generateBitmaps();
				
				if (mPoolPos >= 0) {
					try {
						retVal = mUnusedPool.remove(mPoolPos);
						--mPoolPos;
					} catch (IndexOutOfBoundsException e) {
						LogUtil.e("Bitmap pool out of sync, reseting it.");
						mPoolPos = mUnusedPool.size()-1;
						if (mPoolPos >= 0) {
							retVal = mUnusedPool.remove(mPoolPos);
							--mPoolPos;
						}
					}
				}
			}
		}
		
		return retVal;
	}
	
	private void clearPool() {
		while(!mUnusedPool.isEmpty()) {
			Bitmap b = mUnusedPool.remove(0);
			b.recycle();
		}
		
		mPoolPos = -1;
		mAllocatedObjects = 0;
	}
	
	/**
	 * While stopped, a returned bitmap is recycled at once instead of kept, and the allocation
	 * count drops with it.
	 */
	public void free(Bitmap bitmap) {
		synchronized (mGuard) {
			if(mActive) {
				mUnusedPool.add(bitmap);
				mPoolPos++;
			}
			else {
				bitmap.recycle();
				mAllocatedObjects--;
			}
		}
	}
	
	private void generateBitmaps() {
		if (mTileSize > 0)
		for(int i = 0; i < NBR_STARTING_ITEMS; i++) {
			Bitmap bm = Bitmap.createBitmap(mTileSize, mTileSize, mBitmapConfig);
			if (bm != null) {
				mUnusedPool.add(bm);
				mPoolPos++;
				mAllocatedObjects++;
			}
		}
	}

	public void start() {
		synchronized (mGuard) {
			if(!mActive) {
				mActive = true;
				if (mTileSize > 0) {
					if(mUnusedPool.isEmpty() && (mAllocatedObjects < mSize))
						generateBitmaps();
					else
						LogUtil.d("start called, pool not empty");
				}
			}
		}
	}

	public void stop() {
		synchronized (mGuard) {
			mActive = false;
			clearPool();
		}
	}
}
