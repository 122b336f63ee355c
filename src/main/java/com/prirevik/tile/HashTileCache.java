/*
 * Tile cache built on two fixed-size HashTables with 20 buckets each: one maps tile keys to ids,
 * the other maps them to objects. Each table exists only after the matching init call. Until then,
 * lookups and adds on that table return -1 or null.
 */
package com.prirevik.tile;

import java.util.ArrayList;

public class HashTileCache implements TileCache {
	private static final int NUM_BUCKETS = 20;

	private HashTable mObjectTable;
	private HashTable mTextureIdTable;
	private int mSize;

	public HashTileCache() {
		mObjectTable = null;
		mTextureIdTable = null;
	}

	@Override
	public void init(Object[] values) {
		mSize = values.length;
		mObjectTable = new HashTable(NUM_BUCKETS, mSize);
		mObjectTable.setObjects(values);
	}

	@Override
	public void init(int[] ids) {
		mSize = ids.length;
		mTextureIdTable = new HashTable(NUM_BUCKETS, mSize);
		mTextureIdTable.setIds(ids);
	}

	@Override
	public int getTile(long tileKey) {
		return mTextureIdTable == null ? -1 : mTextureIdTable.getId(tileKey);
	}

	@Override
	public Object getTileObject(long tileKey) {
		return mObjectTable == null ? null : mObjectTable.getObject(tileKey);

	}

	@Override
	public int addTile(long tileKey) {
		return mTextureIdTable == null ? -1 : mTextureIdTable
			.putElement(tileKey);
	}

	@Override
	public Object addTileObject(long tileKey) {
		return mObjectTable != null ? mObjectTable.putObject(tileKey) : null;
	}

	@Override
	public void removeTile(long tileKey) {
		if (mTextureIdTable != null)
			mTextureIdTable.remove(tileKey);
		
		if (mObjectTable != null)
			mObjectTable.remove(tileKey);
	}

	@Override
	public boolean hasTile(long tileKey) {
		// A tile counts as present if either table holds it.
		return mTextureIdTable != null && mTextureIdTable.hasElement(tileKey) || 
				mObjectTable != null &&	mObjectTable.hasElement(tileKey);
	}

	/**
	 * Only the object table is cleared and dropped; its non-null values are returned.
	 */
	@Override
	public ArrayList<Object> clear() {
		ArrayList<Object> retVal = mObjectTable.clear();
		mObjectTable = null;
		
		return retVal;
	}

}
