/*
 * Describes a dependency in two stages. Inside getResources, a class resource for an API contract
 * class is checked right away, and only when it validates is a content provider resource returned.
 * Otherwise a fixed INVALID result takes its place. The caching rule is ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ValidationResult;

import java.util.ArrayList;
import java.util.List;

public class RemoteSharePluginDependency extends DependencyDescriber {

    private static final String REMOTE_SHARE_API_CLASSNAME =
            "com.velnenor.remotefileaccess.RemoteShareContract";

    public RemoteSharePluginDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        final List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();

        final ResourceFactory.Resource apiResource =
                ResourceFactory.createClassResource(REMOTE_SHARE_API_CLASSNAME);
        // The class check runs at once here, so the returned list holds exactly one resource. When
        // the class check does not return VALID, the provider resource is never created.
        if (apiResource.isAvailable(context) == ValidationResult.VALID) {
            resources.add(ResourceFactory
                    .createProviderResource("com.velnenor.remotefileaccess.provider.media"));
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
