/*
 * Requires the credential manager service to be reachable, expressed as one service resource built
 * from a fully qualified interface name. The context argument is not read, the list holds that
 * single resource, and caching follows the ALWAYS rule.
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
 * The dependency of credential manager.
 */
public class CredentialManagerDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public CredentialManagerDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // The string is handed to the factory as is, so a rename on the service side has to be
        // repeated here.
        resources.add(ResourceFactory.createServiceResource("com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
