package com.prirevik.downloader.cache;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface for the cache system as used by the downloader. Clients should not use this interface.
 * Use the interface provided by the {@link DownloadCacheFactory} instead.
 * 
 */
public interface DownloadCache extends Closeable {
	/** Special value which indicates unlimited cache size */
	public final static int UNLIMITED_SIZE = -1;
	
	/**
	 * Most methods below declare IllegalStateException, so check this or call open() before using
	 * them.
	 */
	public boolean isOpen();
	
	public boolean open() throws IOException;
	
	@Override
	public void close() throws IOException;
	
	public boolean remove() throws IllegalStateException, IOException;
	
	public void clear() throws IllegalStateException, IOException;

	public boolean containsEntry(String id) throws IllegalStateException;
	
	public boolean removeEntry(String id) throws IllegalStateException, IOException;
	
	public DownloadCacheEntry getEntry(String id) throws IllegalStateException;

	// In this case, the id is the uri.
	public DownloadCacheReservation reserveEntry(String id, String contentType) throws IllegalStateException, IOException;

	public long getCurrentSize() throws IllegalStateException;

	/**
	 * This may return UNLIMITED_SIZE (-1) rather than a byte count, so check for it before
	 * comparing with getCurrentSize().
	 */
	public long getSizeLimit() throws IllegalStateException;

	/**
	 * Pass UNLIMITED_SIZE (-1) to remove the size limit.
	 */
	public boolean setSizeLimit(long maxSize) throws IllegalStateException;

}
