/*
 * Decides photo editor availability in two stages. A shared library check runs at once inside
 * getResources. Only if it returns VALID are two intent checks added, one for a collage action and
 * one for an animation action. Otherwise a single fixed INVALID result is added, so the list is
 * never empty; the caching rule is NEVER.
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
 * PhotoEditor is only available if the collage lib is installed it seems
 * <ul>
 * <li>Shared library - com.velnenor.photoeditor</li>
 * </ul>
 */
public class PhotoEditorDependency extends DependencyDescriber {

    private static final String PACKAGE_NAME = "com.velnenor.photoeditor";

    public PhotoEditorDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        Resource resource = ResourceFactory.createSharedLibraryResource(PACKAGE_NAME);
        // Calls isAvailable now with the given context; the library resource itself is never added
        // to the returned list.
        if (resource.isAvailable(context) == ValidationResult.VALID) {
            Intent collage = new Intent("com.velnenor.photoeditor.action.CREATE_COLLAGE");
            Intent animation = new Intent("com.velnenor.photoeditor.action.CREATE_ANIMATION");
            animation.setType("image/*");
            resources.add(ResourceFactory.createIntentResource(collage));
            resources.add(ResourceFactory.createIntentResource(animation));
        } else {
            // Keeps the list non-empty when the library check fails, carrying an explicit INVALID
            // verdict instead of no resources.
            resources.add(ResourceFactory.createResultResource(ValidationResult.INVALID));
        }
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
