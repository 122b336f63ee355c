package com.sonyericsson.scenicx.textureutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class allows the user to define regions and bake the BakableRegionMap.
 * The regions are re-arranged in the total texture area. The regions are given a UV and coordinate
 * information based on where they are located in the baked texture.
 *
 */
public class BakableRegionMap implements RegionMap {

	private RegionPutBackComparator mRegionPutBackComparator;
	private RegionComparator mRegionComparator;
	private ArrayList<Region> mRegions;
	private ArrayList<UVRegion> mUvRegions;
	private boolean mIsBaked;
	private int mTotalW;
	private int mTotalH;
	private boolean mHasGivenSize;

	/**
	 * Constructs a new BakableRegionMap. The total
	 * width and height will be calculated by the baking process
	 */
	public BakableRegionMap() {
		mRegionPutBackComparator = new RegionPutBackComparator();
		mRegionComparator = new RegionComparator();
		mRegions = new ArrayList<Region>();
		mUvRegions = new ArrayList<UVRegion>();
		// -1 means the size is not known yet. bake() resets both to 0 and grows them to the far
		// edge of the placed regions.
		mTotalW = -1;
		mTotalH = -1;
	}
	
	/**
	 * Constructs a new BakableRegionMap. The total
	 * width and height are given to get uv coordinates.
	 */
	public BakableRegionMap(int totalW, int totalH) {
		mRegionPutBackComparator = new RegionPutBackComparator();
		mRegionComparator = new RegionComparator();
		mRegions = new ArrayList<Region>();
		mTotalW = totalW;
		mTotalH = totalH;
		mHasGivenSize = true;
		mUvRegions = new ArrayList<UVRegion>();
	}

	/**
	 * Adds a new Region to the BakableRegionMap. When baking, all added regions will be considered.
	 * 
	 * @param w	Width of the Region.
	 * @param h	Height of the Region.
	 */
	public void addRegion(int w, int h) {
		// The insertion index equals the list position at add time, so indices are unique and
		// increasing. The put-back sort after baking relies on this to restore the add order.
		Region region = new Region(mRegions.size(), w, h);
		mRegions.add(region);
	}

	@Override
	public Region getRegion(int idx) {
		return mRegions.get(idx);
	}

	@Override
	public int getRegionCount() {
		return mRegions.size();
	}

	@Override
	public UVRegion getUvRegion(int idx) {
		// Before a successful bake regions have no position, so no UV is given and null is
		// returned.
		if (!mIsBaked) {
			return null;
		}
		Region region = mRegions.get(idx);
		// The cache grows lazily up to idx. New entries start invalid and are filled on first
		// request.
		for (int i = mUvRegions.size(); i <= idx; i++) {
			UVRegion uvRegion = new UVRegion();
			uvRegion.mIsValid = false;
			mUvRegions.add(uvRegion);
		}
		UVRegion uvRegion = mUvRegions.get(idx);
		if (!uvRegion.mIsValid) {
			// UVs divide by the total size given to the constructor or, without one, by the baked
			// extent, not by the texture size passed to bake(). For example, x 64 and width 32
			// with a total width of 128 gives u 0.5 and w 0.25. Once an entry is valid, it is
			// returned as is on later calls.
			float w = mTotalW;
			float h = mTotalH;
			uvRegion.mU = region.mX / w;
			uvRegion.mV = region.mY / h;
			uvRegion.mW = region.mW / w;
			uvRegion.mH = region.mH / h;
			uvRegion.mIsValid = true;
		}
		return uvRegion;
	}

	/**
	 * Sets the size of a specific region. This could be used in order to scale a bitmap or generated
	 * image, when the requested size was not available in the texture.
	 * @param idx
	 * @param w
	 * @param h
	 */
	public void setRegionSize(int idx, int w, int h) {
		Region region = mRegions.get(idx);
		region.mW = w;
		region.mH = h;
	}

	/**
	 * Returns the width of a specific region.
	 * @param idx
	 * @return
	 */
	public int getRegionWidth(int idx) {
		return mRegions.get(idx).mW;
	}

	/**
	 * Returns the height of a specific region.
	 * @param idx
	 * @return
	 */
	public int getRegionHeight(int idx) {
		return mRegions.get(idx).mH;
	}

	@Override
	public int getTotalWidth() {
		return mTotalW;
	}

	@Override
	public int getTotalHeight() {
		return mTotalH;
	}

	/**
	 * BakeRegions are regions used by the internal baking logic.
	 * When you want to find all free areas in your target, you can start with one free region.
	 * This region is cut down and split when Regions are inserted, and result in two child
	 * BakeRegions.
	 *
	 */
	private static class BakeRegion {
		/**
		 * A node of the packing tree. mRegion is set once a region occupies the node's top-left
		 * corner. mRight and mDown are the free space left beside it and below it.
		 */
		int mX, mY, mW, mH;
		BakeRegion mRight;
		BakeRegion mDown;
		BakeRegion mParent;
		/**
		 * mDepth is the distance from the root. mMaxDepth is the deepest depth found under this
		 * node, kept current by insertAndSplit.
		 */
		int mDepth;
		int mMaxDepth;

		BakeRegion(int x, int y, int w, int h, int depth) {
			mX = x;
			mY = y;
			mW = w;
			mH = h;
			mDepth = depth;
			mMaxDepth = depth;
		}

		Region mRegion;
	}

	/**
	 * The regions are sorted by size, when they are to be inserted in the properly baked BakableRegionMap.
	 * The sorting (inside the class BakableRegionMap) guarantees that larger regions can be fitted in.
	 * larger regions are hence inserted first.
	 *
	 */
	private static class RegionComparator implements Comparator<Region> {
		/**
		 * Orders by width descending, then by height descending. Collections.sort is stable, so
		 * regions of equal size keep their add order.
		 */
		@Override
		public int compare(Region a, Region b) {
			if (a.mW > b.mW) {
				return -1;
			} else if (a.mW < b.mW) {
				return 1;
			} else if (a.mH > b.mH) {
				return -1;
			} else if (a.mH < b.mH) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * When inserting regions according to size, they need to be put back in order (that is, how
	 * they originally were added. This allows the user to retrieve specific regions by index, not
	 * only by a sorted index after size.
	 *
	 */
	private static class RegionPutBackComparator implements Comparator<Region> {
		/**
		 * Restores the add order. Insertion indices are unique, so there are no ties.
		 */
		@Override
		public int compare(Region a, Region b) {
			if (a.mInsertionIndex < b.mInsertionIndex) {
				return -1;
			} else if (a.mInsertionIndex > b.mInsertionIndex) {
				return 1;
			}
			return 0;
		}
	}

	private boolean fits(BakeRegion fmr, Region r) {
		return r.mW <= fmr.mW && r.mH <= fmr.mH;
	}

	private boolean perfectFit(BakeRegion fmr, Region r) {
		return (r.mW == fmr.mW && r.mH == fmr.mH);
	}

	/**
	 * Places r at the node's origin and grows the total extent so it covers r's far edge.
	 */
	private void insert(BakeRegion fmr, Region r) {
		fmr.mRegion = r;
		r.mX = fmr.mX;
		r.mY = fmr.mY;

		mTotalW = Math.max(mTotalW, r.mX + r.mW);
		mTotalH = Math.max(mTotalH, r.mY + r.mH);
	}

	/**
	 * The right child is only as tall as r, and the down child spans the full node width. For
	 * example, a 256x256 node with a 100x40 region gives right 156x40 at (100,0) and down 256x216
	 * at (0,40). If one dimension matches exactly, a child may have zero width or height and then
	 * only fits zero-size regions.
	 */
	private void insertAndSplit(BakeRegion fmr, Region r) {
		int depth = fmr.mDepth+1;
		insert(fmr, r);

		fmr.mRight = new BakeRegion(fmr.mX + r.mW, fmr.mY, fmr.mW - r.mW, r.mH, depth);
		fmr.mDown = new BakeRegion(fmr.mX, fmr.mY + r.mH, fmr.mW, fmr.mH - r.mH, depth);
		
		fmr.mRight.mParent = fmr;
		fmr.mDown.mParent = fmr;

		// Walks up to the root so every ancestor's mMaxDepth covers the new depth.
		BakeRegion reg = fmr;
		while (reg != null) {
			reg.mMaxDepth = Math.max(reg.mMaxDepth, depth);
			reg = reg.mParent;
		}
	}

	/**
	 * First-fit recursive search. An occupied node tries its right subtree, then its down subtree.
	 * An occupied node without children (a perfect fit) refuses. An empty node takes r if it fits.
	 */
	private boolean bakeInsert(BakeRegion fmr, Region r) {
		boolean ok = true;
		if (fmr.mRegion != null) {
			// Not empty, try to insert right/down
			if (fmr.mRight != null) {
				BakeRegion right = fmr.mRight;
				BakeRegion down = fmr.mDown;
				ok = bakeInsert(right, r);
				if (ok) {
					return true;
				}
				return bakeInsert(down, r); // try right, then down
			} else {
				return false;
			}
		}

		if (fmr.mRegion == null) {
			// Empty, try to insert
			if (!fits(fmr, r)) {
				return false;
			}

			if (perfectFit(fmr, r)) {
				insert(fmr, r);
			} else {
				insertAndSplit(fmr, r);
			}
			return true;
		}
		return ok;
	}

	/**
	 * Bakes the total texture. After bake is successful, all regions will have a position (x, y) and
	 * the uv’s of the regions can be retrieved. This operation will sort the regions and may be time-consuming.
	 * 
	 * @param textureWidth	Max width of target texture.
	 * @param textureHeight	Max height of target texture.
	 * @return True if successful, else false.
	 */
	public boolean bake(int textureWidth, int textureHeight) {
		// A second call returns true without placing again, whatever size is passed.
		if (mIsBaked) {
			return true;
		}

		// Unless a total size was given, both start at 0 so the extent reflects only the regions
		// placed in this bake.
		if (!mHasGivenSize) {
			mTotalW = 0;
			mTotalH = 0;
		}

		// A single free node covering the whole texture is the root of the tree.
		BakeRegion free = new BakeRegion(0, 0, textureWidth, textureHeight, 0);

		// Sort the regions from big to small (W first, then H)
		Collections.sort(mRegions, mRegionComparator);

		for (int i = 0; i < mRegions.size(); i++) {
			boolean ok = bakeInsert(free, mRegions.get(i));
			// On failure the list is put back in add order, earlier regions keep their positions,
			// and mIsBaked stays false.
			if (!ok) {
				Collections.sort(mRegions, mRegionPutBackComparator);
				return false;
			}
		}

		// Sort back
		Collections.sort(mRegions, mRegionPutBackComparator);

		mIsBaked = true;

		return true;
	}
}
