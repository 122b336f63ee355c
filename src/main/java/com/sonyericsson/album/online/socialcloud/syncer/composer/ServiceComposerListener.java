/*
 * Persists each composed Service through a ServicePersister insertOrUpdate and returns that
 * Result, so the composer calling it, such as ServicesComposer, can fold it into its overall
 * result.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.ContentResolver;

import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.online.socialcloud.syncer.persister.ServicePersister;
import com.sonyericsson.album.provider.Result;

public class ServiceComposerListener implements ComposerListener<Service> {

    private final ContentResolver mResolver;

    public ServiceComposerListener(ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public Result onComposed(Service composed) {
        return new ServicePersister(mResolver, composed).insertOrUpdate();
    }

}
