/*
 * Describes a dependency made of one resource: the method getContentUri, taking a single String,
 * on a class given only as a name string. This lets it be described without compiling against that
 * class. It passes false to the base constructor and asks for its result to be cached under
 * CachingRule.ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

public class SomcMediaStoreDependency extends DependencyDescriber {

    private static final String EXTENDED_FILES_CLS_NAME
            = "com.sonyericsson.provider.SemcMediaStore$ExtendedFiles";

    private static final String GET_CONTENT_URI_METHOD = "getContentUri";

    public SomcMediaStoreDependency() {
        super(false);
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

    @Override
    protected List<ResourceFactory.Resource> getResources(Context context) {
        // A new list is built on each call, and it always holds exactly one resource.
        List<ResourceFactory.Resource> resources = new ArrayList<>();

        resources.add(
                ResourceFactory.createMethodResource(EXTENDED_FILES_CLS_NAME,
                        GET_CONTENT_URI_METHOD, String.class));

        return resources;
    }
}
