/*
 * Describes a dependency on a single method, identified by a class name string, a method name
 * string and its parameter types. The check itself is carried out by the resource that the factory
 * builds. The describer reports ALWAYS as its caching rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

public class DlnaRenderDependency extends DependencyDescriber {

    private static final String DLNA_FACTORY_CLASS = "com.sonyericsson.dlna.DlnaFactory";
    private static final String DLNA_FACTORY_METHOD_NAME = "createDlnaRendererManager";

    public DlnaRenderDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        final List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // Context.class gives the parameter types used to look up the method, so a change to the
        // target method's signature would need this argument changed too.
        resources.add(ResourceFactory.createMethodResource(DLNA_FACTORY_CLASS,
                DLNA_FACTORY_METHOD_NAME, Context.class));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
