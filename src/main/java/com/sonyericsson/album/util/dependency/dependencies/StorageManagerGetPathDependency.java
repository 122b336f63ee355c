package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Look for the StorageManager.getPath
 */
public class StorageManagerGetPathDependency extends DependencyDescriber {


    private static final String PKG_STORAGE_MANAGER = "android.os.storage.StorageManager";
    private static final String PKG_VOLUME_INFO = "android.os.storage.VolumeInfo";
    private static final String PKG_DISK_INFO = "android.os.storage.DiskInfo";
    private static final String PKG_USER_HANDLE = "android.os.UserHandle";

    /**
     * Explicitly set that this dependency does require a Context
     */
    public StorageManagerGetPathDependency() {
        // A Context is required, so only the Context overload of isAvailable can be used, although
        // getResources does not read it.
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(Context context) {
        // All nine methods must be found for VALID; the first one missing stops the check.
        // getPathForUser is looked up with an int parameter type, while the others are given only
        // a name.
        List<ResourceFactory.Resource> list = new ArrayList<>();
        // Find the method StorageManager#getVolumes()
        list.add(ResourceFactory.createMethodResource(PKG_STORAGE_MANAGER, "getVolumes"));
        // Find the method VolumeInfo#getType()
        list.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "getType"));
        // Find the method VolumeInfo#isMountedWritable()
        list.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "isMountedWritable"));
        // Find the method VolumeInfo#getDisk()
        list.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "getDisk"));
        // Find the method VolumeInfo#getPathForUser(int)
        list.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "getPathForUser", int.class));
        // Find the method VolumeInfo#getPath()
        list.add(ResourceFactory.createMethodResource(PKG_VOLUME_INFO, "getPath"));
        // Find the method DiskInfo#isSd()
        list.add(ResourceFactory.createMethodResource(PKG_DISK_INFO, "isSd"));
        // Find the method DiskInfo#isUsb()
        list.add(ResourceFactory.createMethodResource(PKG_DISK_INFO, "isUsb"));
        // Find the method UserHandle#myUserId()
        list.add(ResourceFactory.createMethodResource(PKG_USER_HANDLE, "myUserId"));
        return list;
    }

    @Override
    public CachingRule getCacheCondition() {
        // ALWAYS keeps the result until clearCache, and refresh does not re-check it, since
        // refresh only touches ALWAYS_BUT_REFRESH items.
        return CachingRule.ALWAYS;
    }
}
