/*
 * Requires the movie creator package, named by MovieCreatorDependency's constant, to pass the
 * SOMC_TESTKEY signature check and to offer a SEND_MULTIPLE intent target. The intent is built
 * explicitly and wrapped as an intent resource after the signature resource. The caching rule is
 * NEVER, as in MovieCreatorDependency.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.SignatureType;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources for Movie Creator to be available: *
 * <ul>
 * <li>Signature matches certificate</li>
 * <li>Intent: Movie Creator SEND_MULTIPLE is available.</li>
 * </ul>
 */
public class MovieCreatorSendMultipleDependency extends DependencyDescriber {

    public MovieCreatorSendMultipleDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();

        resources.add(ResourceFactory.createSignatureResource(MovieCreatorDependency.MOVIE_CREATOR_PACKAGE_NAME,
                SignatureType.SOMC_TESTKEY));
        // setPackage limits the intent to that one package, so handlers in other packages do not
        // count for the intent check.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setPackage(MovieCreatorDependency.MOVIE_CREATOR_PACKAGE_NAME);
        intent.setType("*/*");
        resources.add(ResourceFactory.createIntentResource(intent));

        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
