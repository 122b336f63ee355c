package com.prirevik.album;

import java.io.IOException;

/**
 * <p>A file based resource.</p>
 * 
 * <p>The file path returned by {@link #lock()} may be used until
 * {@link #unlock()} is called.</p>
 */
public interface FileDataResource {
	
	/**
	 * @return a file path that may be used until the corresponding {@link #unlock()} call.
	 */
	String lock() throws IOException;
	
    /**
     * To be called when using this resource is no longer needed.
     */
    void unlock();
	
	
}
