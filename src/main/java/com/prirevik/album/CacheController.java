package com.prirevik.album;

import java.io.Closeable;
import java.io.IOException;

/**
 * Controls a media loader cache. By calling {@link #close()},
 * the internal Cache instance  will be closed.
 */
public interface CacheController extends Closeable {
    
    /**
     * Defines a domain for storing data.
     */
    Domain getDomain(String name, int version) throws IOException;

    /**
     * Clears the contents of all domains.
     * @throws IllegalStateException if the cache is closed
     */
    void clearAllDomains() throws IOException, IllegalStateException;

    
    /**
     * Clears the contents of one domain, such as one returned by getDomain(name, version). Like
     * the other clear methods, it throws IllegalStateException once the cache is closed.
     */
    void clearDomain(Domain domain) throws IOException, IllegalStateException;

    /**
     * Clears the contents of the default domain in this cache.
     * @throws IllegalStateException if the cache is closed
     */
    void clearDefaultCache() throws IOException, IllegalStateException;
    
    /**
     * Returns the Cache instance controlled by this class. The
     * Cache instance <em>must not</em> be used after {@link #close()}
     * has been called.
     */
    Cache getCache();
    
    /**
     * Closes the Cache instance controlled by this controller.
     */
    @Override
    void close();

}
