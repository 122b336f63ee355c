/*
 * Checks only that the Photo Analyzer package is enabled, which is a subset of
 * PhotoAnalyzerDependency; that class also requires the AIDL permission check. One resource is
 * returned, with the NEVER caching rule.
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
 * </ul>
 */
public class PhotoAnalyzerEnabledDependency extends DependencyDescriber {

    // The Photo Analyzer package name
    private static final String PHOTO_ANALYZER_PACKAGE_NAME = "com.velnenor.photoanalyzer";

    public PhotoAnalyzerEnabledDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // The package name constant is declared separately in this class and in
        // PhotoAnalyzerDependency, so a rename has to be applied to both.
        resources.add(ResourceFactory.createApplicationEnableState(PHOTO_ANALYZER_PACKAGE_NAME));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
