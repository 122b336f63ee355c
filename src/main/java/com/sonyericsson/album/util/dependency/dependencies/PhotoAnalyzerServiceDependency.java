/*
 * Requires a service found through the REQUEST_PHOTO_ANALYSIS action string and an AIDL calling
 * permission check for the album package. Both resources are always added, service first, and the
 * result uses the ALWAYS caching rule.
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
 * <li>Photo Analyzer service is available.</li>
 * <li>Album has AIDL permission</li>
 * </ul>
 */
public class PhotoAnalyzerServiceDependency extends DependencyDescriber {

    // The Photo Analyzer service action
    private static final String PHOTO_SERVICE_NAME = "com.velnenor.photoanalyzer.intent.action.REQUEST_PHOTO_ANALYSIS";

    public PhotoAnalyzerServiceDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // Passes a bare action string with no package, unlike the intent-based service checks in
        // the API version 2 and 4 describers.
        resources.add(ResourceFactory.createServiceResource(PHOTO_SERVICE_NAME));
        resources.add(ResourceFactory.createAidlCallingPermissionResource("com.sonyericsson.album"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
