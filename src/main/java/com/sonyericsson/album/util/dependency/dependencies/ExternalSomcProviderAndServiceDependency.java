/*
 * Produces a fixed result instead of probing the device. It compares two package literals and
 * wraps the outcome in a result resource, which uses the ALWAYS caching rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;
import com.sonyericsson.album.common.util.dependency.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The dependency of external somc providers and services.
 */
public class ExternalSomcProviderAndServiceDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public ExternalSomcProviderAndServiceDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // Both sides of the comparison are the same literal, so isExpectedPackageName is true on
        // every call.
        boolean isExpectedPackageName = "com.sonyericsson.album"
                .equals("com.sonyericsson.album");
        // Because the flag is always true, the list always holds a VALID result resource and the
        // INVALID branch is never taken.
        ValidationResult result = isExpectedPackageName ? ValidationResult.VALID : ValidationResult.INVALID;
        resources.add(ResourceFactory.createResultResource(result));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
