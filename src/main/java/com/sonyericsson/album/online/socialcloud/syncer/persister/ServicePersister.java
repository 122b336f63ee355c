/*
 * Stores a single Service together with its paths. insert and update write the service row, then
 * pass its paths to PathsPersister with the row's id, and report failure if either step fails.
 * insertOrUpdate looks the service up by authority: it inserts when the service is absent, updates
 * when the stored copy differs, and otherwise returns an OK result without writing.
 */
package com.sonyericsson.album.online.socialcloud.syncer.persister;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.online.socialcloud.provider.Services;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.online.socialcloud.syncer.persister.mapper.ServiceMapper;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * An {@link Persister} for Service objects.
 */
public class ServicePersister extends Persister {

    private static final String CLOUD_SERVICE_AUTHORITY_WHERE = "authority = ?";

    private final Service mService;

    /**
     * Constructs a ServicePersister object with a given service.
     *
     * @param resolver ContentResolver used in modifying Albums database.
     * @param service Service to be persisted.
     */
    public ServicePersister( final ContentResolver resolver, final Service service ) {
        super( resolver );
        mService = service;
    }

    @Override
    public Result insert() {
        ContentValues contentValues = new ServiceMapper( mService ).toContentValues();
        Uri uri = mResolver.insert( Services.CONTENT_URI, contentValues );
        if ( uri == null ) {
            return Result.newFailed();
        }
        // The new row id is parsed from the returned URI so that the paths can be linked to it.
        long serviceId = ContentUris.parseId( uri );
        Result result = updatePaths( serviceId );
        // if failed to persist paths, report the whole insert as failed
        return !result.isOk() ? Result.newFailed() : Result.newOk( 1, uri );
    }

    @Override
    public Result insertOrUpdate() {
        Service service = QueryUtils.getServiceWithAuthority( mResolver, mService.getAuthority() );
        return ( service == null )
                ? insert()
                : !service.equals( mService )
                        ? update()
                        : Result.newOk();
    }

    @Override
    public Result update() {
        ContentValues contentValues = new ServiceMapper( mService ).toContentValues();
        String[] selectionArgs = { mService.getAuthority() };
        // The returned row count is kept for the result. The service is then read back by
        // authority, because update does not return the row id that the paths need.
        int newRecordId = mResolver.update( Services.CONTENT_URI, contentValues, CLOUD_SERVICE_AUTHORITY_WHERE, selectionArgs );
        Service service = QueryUtils.getServiceWithAuthority( mResolver, mService.getAuthority() );
        // A row missing after the update, or a failed path write, makes the whole update fail,
        // even though the service row may already have changed.
        if ( service == null || !updatePaths( service.getId() ).isOk() ) {
            return Result.newFailed();
        }
        return Result.newOk( newRecordId );
    }

    private Result updatePaths( Long serviceId ) {
        return new PathsPersister( mResolver, mService.getPaths(), serviceId ).insertOrUpdate();
    }

}
