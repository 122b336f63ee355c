/*
 * Declares the credential manager class as the sole resource this dependency rests on. It tells
 * the dependency framework that the outcome may always be cached.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that describes the dependency on the CredentialManager class.
 */
public class CredentialManagerImplDependency extends DependencyDescriber {
    public CredentialManagerImplDependency() {
        super(false);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(Context context) {
        // A fresh list is built on each call, and the context is not used.
        List<ResourceFactory.Resource> resources = new ArrayList<>();
        // Will create dependency to this class
        resources.add(ResourceFactory.createClassResource("com.velnenor.credentialmanager.CredentialManager"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        // The cached answer is reused without re-checking the resource.
        return CachingRule.ALWAYS;
    }
}
