/*
 * Uses the same contract class guard as the plugin describer. When the class validates, it returns
 * an intent resource for a start action instead of a provider resource. When it does not, a fixed
 * INVALID result is returned, and the caching rule is ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ValidationResult;

import java.util.ArrayList;
import java.util.List;

public class RemoteShareSettingsDependency extends DependencyDescriber {

    private static final String REMOTE_SHARE_API_CLASSNAME =
            "com.velnenor.remotefileaccess.RemoteShareContract";

    public RemoteShareSettingsDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        final List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();

        final ResourceFactory.Resource apiResource =
                ResourceFactory.createClassResource(REMOTE_SHARE_API_CLASSNAME);
        // Only VALID passes this test, and any other result from the class check takes the INVALID
        // branch. The intent is created anew on each call and carries only an action, with no
        // component or data set.
        if (apiResource.isAvailable(context) == ValidationResult.VALID) {
            resources.add(ResourceFactory
                    .createIntentResource(new Intent("com.velnenor.remotefileaccess.intent.action.START")));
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
