/*
 * Chooses between two outcomes when getResources runs. It tests the DLNA class resource at once
 * with the given context and then returns either the media server setting intent resource or a
 * fixed INVALID result. The class resource serves only as this test and is never put into the
 * returned list.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;
import com.sonyericsson.album.common.util.dependency.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The dependency of Dlna setting component.
 */
public class DlnaMediaServerDependency extends DependencyDescriber {

    private static final String DLNA_CLASS_NAME = "com.sonyericsson.dlna.Dlna";

    /**
     * Constructor.
     */
    public DlnaMediaServerDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        Resource resource = ResourceFactory.createClassResource(DLNA_CLASS_NAME);
        // Only VALID leads to the intent check; any other ValidationResult falls to the else
        // branch. For example, if the class is missing, the list holds one INVALID result resource
        // and the setting intent is never looked at.
        if (resource.isAvailable(context) == ValidationResult.VALID) {
            resources.add(ResourceFactory.createIntentResource(
                    new Intent("com.sonyericsson.dlna.intent.action.MEDIA_SERVER_SETTING")));
        } else {
            resources.add(ResourceFactory.createResultResource(ValidationResult.INVALID));
        }
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
