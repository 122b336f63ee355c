package com.prirevik.downloader;

import com.prirevik.utils.Recyclable;

import java.io.File;

/**
 * Public interface for download results.
 * 
 */
public interface DownloadResult extends Recyclable {
	/**
	 * Returns the URI of this result.
	 * @return An URI string.
	 */
	public String getUri();
	
	/**
	 * Returns the expire time of this result, if any, in milliseconds. 
	 * @return The expire time of this result, if any, in milliseconds. If this result does not have 
	 * expire time, {@code Long.MAX_VALUE} is returned. If the result has already expired, 
	 * {@code Long.MIN_VALUE} is returned. 
	 */
	public long getExpireTime();
	
	/**
	 * Returns the content type of the downloaded content.
	 * @return A MIME type string.
	 */
	public String getContentType();
	
	/**
	 * Returns the downloaded data as a file.
	 * @return A file which contain the downloaded content.
	 */
	public File lock();
	
	/**
	 * Unlocks the file returned by {@code lock}.
	 */
	public void unlock();
	
	/**
	 * Checks whether the result contains any data.
	 * @return {@code true}, if it contains data, {@code false} otherwise.
	 */
	public boolean hasData();
}
