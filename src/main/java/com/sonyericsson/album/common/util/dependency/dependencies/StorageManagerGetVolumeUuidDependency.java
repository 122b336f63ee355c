/*
 * Describes the methods needed to read volume UUIDs, StorageManager.getVolumeList and
 * StorageVolume.getUuid, both named by string as method resources. The caching rule is ALWAYS.
 */
package com.sonyericsson.album.common.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DependencyDescriber} for describing StorageManager get volume uuid function.
 */
public class StorageManagerGetVolumeUuidDependency extends DependencyDescriber {
    /**
     * The class names are held as strings and passed to createMethodResource together with the
     * method names below.
     */
    private static final String PKG_STORAGE_MANAGER = "android.os.storage.StorageManager";
    private static final String PKG_STORAGE_VOLUME = "android.os.storage.StorageVolume";

    /**
     * Constructs a new {@link StorageManagerGetVolumeUuidDependency}.
     */
    public StorageManagerGetVolumeUuidDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // The first entry matches StorageManagerGetVolumeListDependency. The two describers differ
        // only in the second entry, getUuid here versus getPath there, and in the constructor
        // argument, which is true here.
        resources.add(ResourceFactory.createMethodResource(PKG_STORAGE_MANAGER, "getVolumeList"));
        resources.add(ResourceFactory.createMethodResource(PKG_STORAGE_VOLUME, "getUuid"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
