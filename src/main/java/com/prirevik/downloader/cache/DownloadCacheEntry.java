package com.prirevik.downloader.cache;

import java.io.File;

/**
 * Interface for a data entry in the cache.
 * 
 */
public interface DownloadCacheEntry {
	
	/**
	 * Returns the Id of the entry.
	 * @return The Id of the entry.
	 */
	public String getId();
	
	/**
	 * Returns the content type of the data.
	 * @return The content type of the data.
	 */
	public String getContentType();
	
	/**
	 * Locks the entry and returns the file.
	 * @return The data as a file.
	 */
	public File lock();
	
	/**
	 * Unlocks the entry.
	 * @return {@code true} if the entry was unlocked successfully, {@code 
	 * false} otherwise.
	 */
	public boolean unlock();
}
