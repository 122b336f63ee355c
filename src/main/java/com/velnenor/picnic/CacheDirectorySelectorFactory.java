package com.velnenor.picnic;

import android.content.Context;

import java.io.File;

/**
 * Factory interface responsible for creating directory selectors.
 */
public interface CacheDirectorySelectorFactory {

    /**
     * Create a new directory selector.
     *
     * @param context The context.
     * @param cacheDir The default directory for Picnic.
     * @param secondaryDir The secondary directory for Picnic.
     * @param managedDir The managed directory.
     * @return A new directory selector.
     */
    CacheDirectorySelector createDirectorySelector(Context context,
                                                   File cacheDir,
                                                   String secondaryDir,
                                                   String managedDir);
}
