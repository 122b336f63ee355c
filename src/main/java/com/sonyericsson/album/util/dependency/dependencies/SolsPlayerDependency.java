/*
 * Describes the SOLS player dependency by reporting one package resource for the SOLS player
 * package name and the ALWAYS caching rule; the list of resources is built anew on each request.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A DependencyDescriber for the SOLS player package.
 */
public class SolsPlayerDependency extends DependencyDescriber {

    private static final String SOLS_PLAYER_PACKAGE = "com.sonyericsson.solsplayer";

    /**
     * Basic constructor.
     */
    public SolsPlayerDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(Context c) {
        // A new list is created on every call and the Context argument is never read, so the
        // result depends only on the package constant.
        List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add(ResourceFactory.createPacketResource(SOLS_PLAYER_PACKAGE));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
