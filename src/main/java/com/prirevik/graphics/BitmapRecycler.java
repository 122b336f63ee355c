package com.prirevik.graphics;

import android.graphics.Bitmap;

import com.prirevik.utils.Logging;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

/**
 * BitmapRecycler class which keeps track of references to bitmaps and from time
 * to time recycles them (calls recycle() on them).
 * 
 * To re-use memory, it maintains a freeList that is populated when a Bitmap
 * is released for the last time.
 * 
 * 
 */
public class BitmapRecycler {
	private static final String tag = "BitmapRecycler";
	private static BitmapRecycler instance = null;
	/**
	 * This flag is static, so it affects every release made after it changes, not only new
	 * bitmaps.
	 */
	private static boolean useFreeList = true;

	// Set to avoid recycling the same bitmap more than once
	private WeakHashMap<Bitmap, RetainCountRef> referenced;

	private FreeList freeList;

	// Maximum number of instances in referenced, used to determine when we
	// should clear unused memory references
	private static final int maxReferenced = 1000;

	// Singleton
	private BitmapRecycler() {
		referenced = new WeakHashMap<Bitmap, RetainCountRef>();
		freeList = new FreeList();
	}

	public static synchronized BitmapRecycler getInstance() {
		if (instance == null) {
			instance = new BitmapRecycler();
		}
		return instance;
	}
	
	public static synchronized void setUseFreeList(boolean useIt) {
		useFreeList = useIt;
	}
	
	// ======== public interface ========

	/** Create a mutable Bitmap */
	public synchronized Bitmap createBitmap(int width, int height,
			Bitmap.Config config) {
		// Allocate a new Bitmap
		Bitmap newBitmap = freeList.getFreeBitmap(width, height, config);
		// getFreeBitmap matches only the exact width, height and config, so near-sized pooled
		// bitmaps are never reused.
		if (newBitmap == null) {
			newBitmap = Bitmap.createBitmap(width, height, config);
		}
		// The count starts at 1 because the creator holds a reference. A single releaseBitmap call
		// with no retainBitmap frees it.
		RetainCountRef ref = new RetainCountRef(newBitmap);
		referenced.put(newBitmap, ref);
		return newBitmap;
	}

	public synchronized void retainBitmap(Bitmap bitmap) {
		// Above maxReferenced (1000) the whole map is dropped. Bitmaps tracked before that are
		// then ignored by both retain and release.
		if (referenced.size() > maxReferenced) {
			referenced.clear();
		}
		RetainCountRef ref = referenced.get(bitmap);
		// Bitmaps not made by createBitmap are not tracked, so retaining them does nothing.
		if (ref != null) {
			ref.retain();
		}
	}

	public synchronized void releaseBitmap(Bitmap bitmap) {
		RetainCountRef ref = referenced.get(bitmap);
		if (ref != null) {
			// A bitmap that is already recycled is only dropped from tracking, and its count is
			// not changed.
			if (!bitmap.isRecycled()) {
				if (ref.release() == 0) {
					assert (bitmap == ref.get());
					referenced.remove(bitmap);
					// With the free list on, the bitmap is kept for a later createBitmap.
					// Otherwise it is recycled at once.
					if (useFreeList) {
						freeList.addToFreeList(bitmap);
					} else {
						bitmap.recycle();
					}
				}
			} else {
				referenced.remove(bitmap);
			}
		}
	}

	/** Reduce over-all memory usage by emptying the free list */
	public synchronized void clearFreeList() {
		// Empty the free list by setting max size to 0
		freeList.trimToSize(0);
	}

	/**
	 * Clears the bitmap referenced cache. It will be rebuilt until maxReferenced is reached again.
	 */
	public synchronized void clearReferenced() {
		referenced.clear();
	}

	/** Set the maximum amount of memory to use for unused Bitmaps */
	public synchronized void setMaxMem(int maxMemSize) {
		// Zero is allowed. It empties the pool, and every later release then recycles immediately,
		// because any size is greater than 0.
		if (maxMemSize < 0) {
			throw new IllegalArgumentException("maxMem must be >= 0");
		}
		freeList.setMaxSize(maxMemSize);
	}

	// ======== implementation ========

	/**
	 * SizedRef holds a Bitmap softly and the size of that bitmap, useful for
	 * accounting for total size in a freeList
	 **/
	private static class SizedRef extends SoftReference<Bitmap> {
		private final int size;

		public SizedRef(Bitmap bitmap, int size) {
			super(bitmap);
			this.size = size;
		}

		public int getSize() {
			return this.size;
		}
	}

	/**
	 * RetainCountRef is a weak reference to a bitmap with an integer attached
	 * that can be used for keeping track of retain/release calls for a Bitmap
	 **/
	private static class RetainCountRef extends WeakReference<Bitmap> {
		private int count = 1;

		RetainCountRef(Bitmap bitmap) {
			super(bitmap);
		}

		public void retain() {
			count++;
		}

		public int release() {
			count--;
			return count;
		}

		@Override
		public int hashCode() {
			return this.get().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			return this.get().equals(o);
		}
	}

	/**
	 * A Bitmap Free List class It holds a list of allocated Bitmaps and is used
	 * for allocating not only Bitmap memory, but native memory as well.
	 */
	private class FreeList {
		private LinkedList<SizedRef> freeBitmaps;
		private int currentSize;
		private int maxSize;

		public FreeList() {
			this.freeBitmaps = new LinkedList<SizedRef>();
			this.currentSize = 0;
			// The default budget is 1,000,000 bytes of pooled pixel data.
			this.maxSize = 1000000;
		}

		public void addToFreeList(Bitmap bitmap) {
			// Example: a 100x100 ARGB_8888 bitmap has 400 row bytes, so size = 400 * 100 = 40,000.
			int size = bitmap.getRowBytes() * bitmap.getHeight();
			
			// A bitmap larger than the whole budget can never fit, so it is recycled instead of
			// pooled.
			if (size > this.maxSize) {
				bitmap.recycle();
			} else {
				// Trimming first to maxSize - size keeps currentSize <= maxSize after the add
				// below.
				trimToSize(this.maxSize-size);

				currentSize += size;
				// New entries go to the front and trimToSize removes from the end, so the oldest
				// are evicted first.
				freeBitmaps.addFirst(new SizedRef(bitmap, size));
			}
		}

		public Bitmap getFreeBitmap(int width, int height, Bitmap.Config config) {
			Iterator<SizedRef> iterator = freeBitmaps.iterator();
			while (iterator.hasNext()) {
				SizedRef ref = iterator.next();
				Bitmap bitmap = ref.get();
				// The GC has cleared this soft reference. Its size must still be subtracted to
				// keep currentSize accurate.
				if (bitmap == null) {
					currentSize -= ref.getSize();
					Logging.d(tag, "Removing null bitmap ref ", ref);
					iterator.remove();
				} else if ((bitmap.getWidth() == width)
						&& (bitmap.getHeight() == height)
						&& (bitmap.getConfig() == config)) {
					currentSize -= ref.getSize();
					iterator.remove();
					// A matching entry that is already recycled is discarded, and the search goes
					// on.
					if (!bitmap.isRecycled()) {
						return bitmap;
					}
				}
			}
			return null;
		}

		public void setMaxSize(int newSize) {
			this.maxSize = newSize;
			trimToSize(newSize);
		}

		/**
		 * Remove Bitmaps from end of list until the total allocated size is <=
		 * size. This may cause removal of some Bitmaps that have been released
		 * by the system (i.e. softly referenced)
		 */
		public void trimToSize(int size) {
			if (size < 0) {
				throw new IllegalArgumentException("size must be >= 0");
			}
			while (!freeBitmaps.isEmpty() && (currentSize > size)) {
				SizedRef ref = freeBitmaps.removeLast();
				Logging.d(tag, "Size: ", currentSize, ", Shrinking: removing ref: ", ref);
				Bitmap bitmap = ref.get();
				if (bitmap != null) {
					bitmap.recycle();
				}
				// The size is subtracted even when the referent was cleared, because it was
				// counted on add.
				currentSize -= ref.getSize();
			}
			assert (currentSize <= size);
		}
	}

}
