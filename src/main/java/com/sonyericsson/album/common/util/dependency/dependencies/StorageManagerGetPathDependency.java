/*
 * Lists the storage methods that a storage-path lookup relies on. Each is a method resource named
 * by class name and method name, so the classes are referenced only by string. The nine entries
 * span StorageManager, VolumeInfo, DiskInfo and UserHandle, and the caching rule is ALWAYS.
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
 * A {@link DependencyDescriber} for describing StorageManager getting path function.
 */
public class StorageManagerGetPathDependency extends DependencyDescriber {

    /**
     * Each constant holds a fully qualified class name, which is the first argument given to
     * createMethodResource.
     */
    private static final String PKG_STORAGE_MANAGER = "android.os.storage.StorageManager";
    private static final String PKG_VOLUME_INFO = "android.os.storage.VolumeInfo";
    private static final String PKG_DISK_INFO = "android.os.storage.DiskInfo";
    private static final String PKG_USER_HANDLE = "android.os.UserHandle";

    /**
     * Constructs a new {@link StorageManagerGetPathDependency}.
     */
    public StorageManagerGetPathDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // Entries are grouped by owning class: one on StorageManager, five on VolumeInfo, two on
        // DiskInfo and one on UserHandle.
        resources.add(ResourceFactory.createMethodResource(PKG_STORAGE_MANAGER, "getVolumes"));
        resources.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "getType"));
        resources.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "isMountedWritable"));
        resources.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "getDisk"));
        // getPathForUser is the only entry that gives a parameter type, int.class, so it names the
        // overload taking one int. Every other entry passes no parameter types.
        resources.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "getPathForUser", int.class));
        resources.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "getPath"));
        resources.add(ResourceFactory.createMethodResource(PKG_DISK_INFO, "isSd"));
        resources.add(ResourceFactory.createMethodResource(PKG_DISK_INFO, "isUsb"));
        resources.add(ResourceFactory.createMethodResource(PKG_USER_HANDLE, "myUserId"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
