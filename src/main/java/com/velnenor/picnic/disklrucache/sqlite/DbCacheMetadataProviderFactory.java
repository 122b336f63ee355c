/*
 * Both methods build a SQLite-backed provider and pass the readOnly flag through unchanged; one
 * finds the database by name through the Android context, the other by an explicit file.
 */
package com.velnenor.picnic.disklrucache.sqlite;

import android.content.Context;

import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProviderFactory;

import java.io.File;

/**
 * @InheritDoc
 */
public class DbCacheMetadataProviderFactory implements CacheMetadataProviderFactory {

    /**
     * @InheritDoc
     */
    @Override
    public CacheMetadataProvider create(String name, Context context, boolean readOnly) {
        return new DbCacheSpaceProvider(name, context, readOnly);
    }

    /**
     * @InheritDoc
     */
    @Override
    public CacheMetadataProvider create(File file, boolean readOnly) {
        return new DbCacheSpaceProvider(file, readOnly);
    }
}
