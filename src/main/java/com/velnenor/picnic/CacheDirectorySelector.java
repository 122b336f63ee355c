package com.velnenor.picnic;

import java.io.File;
import java.io.IOException;

/**
 * Interface responsible of selecting the cache directory used by Picnic.
 */
public interface CacheDirectorySelector {

    /**
     * Returns the cache directory selected by the specific implementation.
     * @return Valid cache directory
     * @throws IOException In case no cache directory could be selected
     */
    File get() throws IOException;
}
