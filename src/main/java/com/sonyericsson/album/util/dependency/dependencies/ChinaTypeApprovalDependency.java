/*
 * Reports whether the package named by CHINA_TYPE_APPROVAL is present, using one packet resource
 * with no version code. The result uses the ALWAYS caching rule, and the context passed to
 * getResources is not read.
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
 * A dependency of a China Type Approval APK.
 */
public class ChinaTypeApprovalDependency extends DependencyDescriber {

    /**
     * This is the package name the packet resource looks up, and it must match the installed
     * package exactly.
     */
    private static final String CHINA_TYPE_APPROVAL = "com.velnenor.cta";

    /**
     * Constructor.
     */
    public ChinaTypeApprovalDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        resources.add(ResourceFactory.createPacketResource(CHINA_TYPE_APPROVAL));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
