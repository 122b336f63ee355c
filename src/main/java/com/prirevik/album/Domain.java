package com.prirevik.album;

/**
 * Obtained from CacheController.getDomain by name and version; Source.getDomain names a source's
 * domain.
 */
public interface Domain {
    
    /**
     * Returns the name of this Domain.
     */
    String getName();

}
