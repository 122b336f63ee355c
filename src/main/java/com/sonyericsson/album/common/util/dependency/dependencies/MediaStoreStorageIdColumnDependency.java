/*
 * A dependency describer whose only required resource is the static field STORAGE_ID on the
 * platform class MediaStore.Files.FileColumns.
 */
package com.sonyericsson.album.common.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks if STORAGE_ID column exist in android.provider.MediaStore.Files.FileColumns.
 */
public class MediaStoreStorageIdColumnDependency extends DependencyDescriber {

    /**
     * Constructs a dependency.
     */
    public MediaStoreStorageIdColumnDependency() {
        super(true);
    }

    @Override
    protected List<ResourceFactory.Resource> getResources(Context context) {
        List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // The nested class is written with '$' separators, the binary name Java gives nested
        // classes, not the dotted source name.
        resources.add(ResourceFactory.createFieldResource("android.provider.MediaStore$Files$FileColumns", "STORAGE_ID"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        // The same rule is returned whatever the state, so the check result may be kept rather
        // than recomputed.
        return CachingRule.ALWAYS;
    }
}
