/*
 * Describes one dependency of the album app: the addAppDataJSON method on the Idd class, given by
 * class name, method name and parameter types as a single method resource, with CachingRule.ALWAYS
 * as its caching condition.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Dependency for the method in the IDD api used by the DataPlatform
 */
public class IddForDataPlatformDependency extends DependencyDescriber {

    private static final String IDD_CLASS_NAME =
            "com.sonyericsson.idd.api.Idd";
    private static final String IDD_METHOD_NAME = "addAppDataJSON";

    public IddForDataPlatformDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        ArrayList< ResourceFactory.Resource> resources = new ArrayList<>();
        // The parameter types must follow the target method's signature in order: String, String,
        // int, JSONObject. A new list is built on each call, and the context argument is not used.
        resources.add(ResourceFactory.createMethodResource(IDD_CLASS_NAME, IDD_METHOD_NAME, String.class,
                String.class, int.class, JSONObject.class)
        );
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        // The same rule is returned whatever the state, so this describer never asks for a
        // different caching condition.
        return CachingRule.ALWAYS;
    }
}
