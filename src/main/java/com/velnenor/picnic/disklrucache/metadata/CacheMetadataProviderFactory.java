package com.velnenor.picnic.disklrucache.metadata;

import android.content.Context;

import java.io.File;

/**
 * Creates metadata providers, either from a database name resolved through the Android context or
 * from an explicit database file.
 */
public interface CacheMetadataProviderFactory {

    /**
     * @param name The database name to use.
     * @param context The Android context.
     * @param readOnly Determines if access to database should be read only.
     * @return The database provider.
     */
    CacheMetadataProvider create(String name, Context context, boolean readOnly);

    /**
     *
     * @param file Database file.
     * @param readOnly Determines if access to database should be read only.
     * @return The database provider.
     */
    CacheMetadataProvider create(File file, boolean readOnly);
}
