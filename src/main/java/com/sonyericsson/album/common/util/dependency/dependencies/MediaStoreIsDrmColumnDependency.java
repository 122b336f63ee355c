/*
 * Lists the resources that this dependency check needs: the permission to read external storage
 * and an is_drm column in the external MediaStore files table. The caching rule returned for it is
 * NEVER.
 */
package com.sonyericsson.album.common.util.dependency.dependencies;

import android.Manifest;
import android.content.Context;
import android.provider.MediaStore;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks if the MediaStore has the DRM-column and permission to read it.
 */
public class MediaStoreIsDrmColumnDependency extends DependencyDescriber {
    /**
     * Creates this dependency checker.
     */
    public MediaStoreIsDrmColumnDependency() {
        super(true);
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }

    @Override
    protected List<ResourceFactory.Resource> getResources(Context context) {

        List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();

        // Querying the external MediaStore needs this permission, so it is listed along with the
        // column check.
        resources.add(ResourceFactory.createPermissionResource(Manifest.permission.READ_EXTERNAL_STORAGE));
        // The "external" volume URI of MediaStore.Files points at the table that holds all
        // external media rows.
        resources.add(ResourceFactory.createProviderColumnsResource(MediaStore.Files.getContentUri("external"), true, "is_drm"));

        return resources;
    }
}
