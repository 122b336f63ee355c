/*
 * Builds the checks for Photo Analyzer API version 2. The first is a service reached through an
 * explicit intent to the Photo Analyzer package. The second, a provider column check on the face
 * clustering content URI, is added only when a class probe succeeds at call time. The probe runs
 * inside getResources with the given context, so the returned list has one or two entries
 * depending on the device.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;
import com.sonyericsson.album.common.util.dependency.ValidationResult;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources for Photo Analyzer API version 2 to be available
 */
public class PhotoAnalyzerApiVersion2Dependency extends DependencyDescriber {

    public PhotoAnalyzerApiVersion2Dependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // Uses the intent overload of createServiceResource, which binds the action to one
        // package, where other describers pass only an action string.
        Resource res = ResourceFactory.createServiceResource(new Intent()
                .setPackage("com.velnenor.photoanalyzer")
                .setAction("com.velnenor.photoanalyzer.intent.action.BIND_SEARCH_SIMILAR_FACE"));
        resources.add(res);
        ValidationResult clazz;
        // The class probe is evaluated here at once rather than returned as a resource; its result
        // only decides whether the column check below is added.
        clazz = ResourceFactory.createClassResource(
                "com.velnenor.photoanalzyer.provider.FaceRecognitionStore.Images").isAvailable(context);
        if (clazz == ValidationResult.VALID) {
            // Requires the face_thumbnail_data column on the clustering content URI, with the same
            // false flag pattern as the other provider resources in these files.
            res = ResourceFactory.createProviderColumnsResource(
                    FaceRecognitionStore.Images.Clustering.CONTENT_URI, false,
                    "face_thumbnail_data");
            resources.add(res);
        }
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
