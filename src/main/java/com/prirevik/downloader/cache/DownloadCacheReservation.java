package com.prirevik.downloader.cache;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for reserving a cache entry. Provides methods for committing or aborting from the
 * write transaction.
 * 
 */
public interface DownloadCacheReservation {
	/* All committed data becomes available directly through an getEntry call */
	
	/**
	 * Returns the Id of the entry.
	 * @return The Id of the entry.
	 */
	public String getId();
	
	/**
	 * Returns the content type of the entry.
	 * @return The content type of the entry.
	 */
	public String getContentType();
	
	/**
	 * Returns an {@code OutputStream} associated with the entry (Id and Content-Type) to which the caller 
	 * can write data.
	 * @return The {@code OutputStream} for writing data.
	 * @throws IOException On errors.
	 */
	public OutputStream getOutputStream() throws IOException;
	
	/**
	 * Commits the written data and stores them in the cache.
	 * @throws IllegalStateException If the reservation has already been committed or aborted.
	 * @throws IOException On errors.
	 */
	public void commit() throws IllegalStateException, IOException;
	
	/**
	 * Cancels the reservation.
	 * @throws IOException On errors.
	 */
	public void abort() throws IOException;
}
