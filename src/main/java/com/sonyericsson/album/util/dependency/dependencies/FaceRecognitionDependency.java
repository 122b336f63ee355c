/*
 * Requires three things together: the face recognition store class, the photo analysis service and
 * an AIDL calling permission resource for the album package. They are added to one list in that
 * order, and the result uses the ALWAYS caching rule.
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
 * The dependency of face recognition.
 */
public class FaceRecognitionDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public FaceRecognitionDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // The two literals join into one fully qualified class name, and the leading dot of the
        // second literal keeps the segments separate.
        resources.add(ResourceFactory.createClassResource("com.velnenor.photoanalyzer.provider" +
                ".face.FaceRecognitionStore"));
        // The service resource receives an action-style string, joined from two literals in the
        // same way.
        resources.add(ResourceFactory.createServiceResource("com.velnenor.photoanalyzer.intent" +
                ".action.REQUEST_PHOTO_ANALYSIS"));
        resources.add(ResourceFactory.createAidlCallingPermissionResource("com.sonyericsson.album"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
