/*
 * Requires two things for Photo Analyzer API version 4: the IRemotePhotoAnalyzer class, checked by
 * name, and a service matched by an explicit BIND_PHOTO_ANALYZER intent in the Photo Analyzer
 * package. Both resources are always added, in that order, and the ALWAYS caching rule applies.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources for Photo Analyzer API version 4 to be available
 */
public class PhotoAnalyzerApiVersion4Dependency extends DependencyDescriber {

    public PhotoAnalyzerApiVersion4Dependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources
                .add(ResourceFactory.createClassResource("com.velnenor.photoanalyzer.service.IRemotePhotoAnalyzer"));
        // Setting the package limits the service match to com.velnenor.photoanalyzer; version 2
        // uses the same package with a different action.
        Intent intent = new Intent();
        intent.setPackage("com.velnenor.photoanalyzer");
        intent.setAction("com.velnenor.photoanalyzer.intent.action.BIND_PHOTO_ANALYZER");
        resources.add(ResourceFactory.createServiceResource(intent));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
