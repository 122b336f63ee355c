/*
 * Requires the Photo Analyzer package to be enabled and an AIDL calling permission check against
 * the album package name, both returned together. The caching rule is NEVER, unlike
 * PhotoAnalyzerServiceDependency, which pairs the same permission check with a service check and
 * uses ALWAYS.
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
 * Resources for Photo Analyzer to be available: *
 * <ul>
 * <li>Application enable state is enabled.</li>
 * <li>Album has AIDL permission</li>
 * </ul>
 */
public class PhotoAnalyzerDependency extends DependencyDescriber {

    // The Photo Analyzer package name
    private static final String PHOTO_ANALYZER_PACKAGE_NAME = "com.velnenor.photoanalyzer";

    public PhotoAnalyzerDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add(ResourceFactory.createApplicationEnableState(PHOTO_ANALYZER_PACKAGE_NAME));
        // The album package name is written as a literal here and in
        // PhotoAnalyzerServiceDependency, so both must change together.
        resources.add(ResourceFactory.createAidlCallingPermissionResource("com.sonyericsson.album"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
