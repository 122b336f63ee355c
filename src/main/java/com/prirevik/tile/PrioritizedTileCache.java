package com.prirevik.tile;

import java.util.ArrayList;

/**
 * A simple predictable tile cache. The cache can be initialized with an array of
 * tile objects and a highest priority. A cache entry is only reused for a tile
 * with the same or a higher priority than the one it currently has.
 * Cache misses can be reduced by raising the priority of the tiles of an image
 * using setPriority.
 */


public class PrioritizedTileCache implements TileCache {
	/**
	 * Each instance has its own table. init() or clear() affects only this instance.
	 */
	private PrioritizedHashTable mObjectTable;
	private static final int NUM_BUCKETS = 20;
	private int mSize;

	/**
	 * Initialize cache
	 * @param values - cache elements
	 * @param highestPriority - highest supported priority
	 * The highestPriority can also be a value that is at least the 
	 * highest value used in addTileObject(tileKey, priority)
	 */
	public void init(Object[] values, int highestPriority) {
		mSize = values.length;
		// Priorities passed later must lie in 0 to highestPriority, because larger ones index past
		// the table's arrays.
		mObjectTable = new PrioritizedHashTable(NUM_BUCKETS, mSize, highestPriority);
		mObjectTable.setObjects(values);
	}

	
	/**
	 * Initialize cache using the highest priority = 5
	 * @param values - cache elements
	 */
	@Override
	public void init(Object[] values) {
		// This gives priorities 0 to 5.
		init(values, 5);
	}

	@Override
	public void init(int[] ids) {
		throw new UnsupportedOperationException("PrioritizedTileCache not implemented for texture ids");
	}

	
	/**
	 * Get tile inside cache and move it to the given priority
	 * @param tileKey
	 * @param priority
	 * @return Tile, or null if not in cache
	 */
	public Object getTileObject(long tileKey, int priority) {
		// Returns null before init() and after clear().
		return mObjectTable == null ? null : mObjectTable.getObject(tileKey,
				priority);
	}

	@Override
	public Object getTileObject(long tileKey) {
		return mObjectTable == null ? null : mObjectTable.getObject(tileKey
				);
	}

	/**
	 * Add tile to cache
	 * A tile with lower priority than the entry that would be reused 
	 * will not cause any eviction
	 * @param tileKey
	 * @param priority
	 * @return the cache object now assigned to the tile, or null
	 */
	public Object addTileObject(long tileKey, int priority) {
		Object retVal = null;
		if (mObjectTable != null) {
			// Returns null and evicts nothing when every entry holds a higher priority than the
			// one requested.
			retVal = mObjectTable.putObject(tileKey, priority);
		}
		return retVal;
	}
	
	@Override
	public Object addTileObject(long tileKey) {
		// Priority 0 only reuses entries that are currently at priority 0.
		return addTileObject(tileKey, 0);
	}
	
	

	@Override
	public void removeTile(long tileKey) {
		// The entry keeps its object and moves to priority 0 for reuse.
		if (mObjectTable != null)
			mObjectTable.remove(tileKey);
	}

	/**
	 * Test whether tile is in cache and, if so, move it to the given priority
	 * @param tileKey
	 * @param priority
	 * @return true if the tile is in cache
	 */
	public boolean hasTile(long tileKey, int priority) {
		return mObjectTable == null ? false : mObjectTable.hasObject(tileKey,
				priority);
	}

	@Override
	public boolean hasTile(long tileKey) {
		return mObjectTable == null ? false : mObjectTable.hasObject(tileKey);
	}

	/**
	 * Empty cache
	 * @return list of removed tile objects
	 */
	@Override
	public ArrayList<Object> clear() {
		ArrayList<Object> retVal;
		if (mObjectTable == null) {
			retVal = new ArrayList<Object>();
		} else {
			retVal = mObjectTable.clear();
			// Dropping the table makes later calls return null, false or 0 until init() is called
			// again.
			mObjectTable = null;
		}
		return retVal;
	}

	/**
	 * Get the number of cache entries with a priority up to the given one
	 * 
	 * @param priority
	 * @return number of entries
	 */
	public int getAvailableCacheSize(int priority) {
		return mObjectTable == null ? 0 : mObjectTable
				.getAvailableSize(priority);
	}
	
	/**
	 * Sets the given priority for all cached tiles of an image, so they
	 * are not evicted by tiles with lower priority
	 * @param imageKey
	 * @param priority
	 * @return number of tiles set with new priority
	 */
	public int setPriority(int imageKey, int priority) {
		return mObjectTable == null ? 0 : mObjectTable.setPriority(imageKey, priority);
	}

	@Override
	public int getTile(long tileKey){
		throw new UnsupportedOperationException("Prioritized tile cache is an object implementation of tile cache, use getTileObject");
	}

	@Override
	public int addTile(long tileKey){
		throw new UnsupportedOperationException("Prioritized tile cache is an object implementation of tile cache, use addTileObject");
	}
	
	/**
	 * Logs the content of the cache
	 */
	public void printCacheStatus()
	{
		// Requires init(), because the table is dereferenced without a null check.
		mObjectTable.printCacheStatus();
	}

}
