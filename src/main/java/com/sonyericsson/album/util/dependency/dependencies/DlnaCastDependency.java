/*
 * Requires a DLNA content provider with the given authority and an AIDL calling permission
 * resource for the album package. Both resources go into one list with the provider first, and the
 * combined result uses the ALWAYS caching rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * A dependency of device which supports DLNA Cast.
 */
public class DlnaCastDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public DlnaCastDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        resources.add(ResourceFactory.createProviderResource("com.velnenor.dlna.provider.cds"));
        // FaceRecognitionDependency builds the same permission resource with the same package
        // name.
        resources.add(ResourceFactory.createAidlCallingPermissionResource("com.sonyericsson.album"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
