/*
 * Names two methods through their class names, StorageManager.getVolumeList and
 * StorageVolume.getPath, as the method resources that make up this dependency. The caching rule is
 * ALWAYS, and the constructor passes false to the base class, as SQLiteRegexpDependency also does.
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
 * A {@link DependencyDescriber} for describing StorageManager get volume list function.
 */
public class StorageManagerGetVolumeListDependency extends DependencyDescriber {


    private static final String PKG_STORAGE_MANAGER = "android.os.storage.StorageManager";
    private static final String PKG_STORAGE_VOLUME = "android.os.storage.StorageVolume";

    /**
     * Constructs a new {@link StorageManagerGetVolumeListDependency}.
     */
    public StorageManagerGetVolumeListDependency() {
        super(false);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // No parameter types follow either method name, so both entries refer to methods taking no
        // arguments.
        resources.add(ResourceFactory.createMethodResource(PKG_STORAGE_MANAGER, "getVolumeList"));
        resources.add(ResourceFactory.createMethodResource(PKG_STORAGE_VOLUME, "getPath"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
