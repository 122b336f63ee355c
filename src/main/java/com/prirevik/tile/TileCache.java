package com.prirevik.tile;

import java.util.ArrayList;

/**
 * There are two flavours, int ids and objects. PrioritizedTileCache supports only objects and
 * throws UnsupportedOperationException for the int methods.
 */
public interface TileCache {
	void init(Object[] values);
	void init(int[] ids);

	/**
	 * Add tile to cache
	 * @param tileKey
	 * @return the cache entry assigned to the tile
	 */
	int addTile(long tileKey);
	
	/**
	 * Add tile to cache
	 * @param tileKey
	 * @return the cache object assigned to the tile, or null
	 */
	Object addTileObject(long tileKey);
	
	/**
	 * Get tile inside cache
	 * @param tileKey
	 * @return Tile
	 */
	Object getTileObject(long tileKey);
	void removeTile(long tileKey);
	boolean hasTile(long tileKey);
     int getTile(long tileKey);
	/**
	 * Empty cache
	 * @return list of removed tile objects
	 */
	ArrayList<Object> clear();

}
