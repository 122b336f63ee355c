/*
 * Treats Photo Analyzer API version 1 as present when the FaceRecognitionStore class can be found,
 * using a single class resource named by string and the ALWAYS caching rule.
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
 * Resources for Photo Analyzer API version 1 to be available
 */
public class PhotoAnalyzerApiVersion1Dependency extends DependencyDescriber {

    /**
     * This is a plain string, not a class literal, so this describer refers to no Photo Analyzer
     * type, while PhotoAnalyzerApiVersion2Dependency imports FaceRecognitionStore directly.
     */
    private static final String FACE_STORE_CLASS = "com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore";

    public PhotoAnalyzerApiVersion1Dependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add(ResourceFactory.createClassResource(FACE_STORE_CLASS));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
