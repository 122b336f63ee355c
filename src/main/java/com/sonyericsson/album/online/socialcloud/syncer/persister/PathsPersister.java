/*
 * Inserts a service's paths into the provider's paths table as one batch, tagging each path with
 * the service id given at construction. insert and update both delegate to insertOrUpdate. That
 * method queues one insert per path without querying for existing rows, and applies the batch
 * through the inherited applyBatch.
 */
package com.sonyericsson.album.online.socialcloud.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;

import com.sonyericsson.album.online.socialcloud.provider.Paths;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProvider;
import com.sonyericsson.album.online.socialcloud.syncer.Path;
import com.sonyericsson.album.online.socialcloud.syncer.persister.mapper.PathMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

/**
 * An {@link com.sonyericsson.album.provider.Persister} for Path objects.
 */
public class PathsPersister extends Persister {

    private final Path[] mPaths;
    /**
     * Written into every path before it is mapped, so each inserted row links to this service.
     */
    private final Long mServiceId;

    /**
     * Constructs a PathsPersister object with given paths.
     *
     * @param resolver ContentResolver used in modifying Albums database.
     * @param paths Paths to be persisted.
     * @param serviceId Service id related to these paths.
     */
    public PathsPersister( final ContentResolver resolver, final Path[] paths, final Long serviceId ) {
        super( resolver );
        // The array is copied but the Path objects inside it are shared, so setServiceId in
        // insertOrUpdate also changes the caller's objects.
        mPaths = ( paths == null ) ? new Path[ 0 ] : paths.clone();
        mServiceId = serviceId;
    }

    @Override
    public Result insert() {
        return insertOrUpdate();
    }

    @Override
    public Result insertOrUpdate() {
        BatchApplyer batchApplyer = new BatchApplyer( SocialCloudProvider.AUTHORITY );
        for ( Path path : mPaths ) {
            // Must come before getInsertOperation so that PathMapper sees the service id.
            path.setServiceId( mServiceId );
            batchApplyer.add( getInsertOperation( path ) );
        }
        return applyBatch( batchApplyer );
    }

    @Override
    public Result update() {
        return insertOrUpdate();
    }

    private ContentProviderOperation getInsertOperation( Path path ) {
        ContentValues contentValues = new PathMapper( path ).toContentValues();
        return ContentProviderOperation.newInsert( Paths.CONTENT_URI )
                .withValues( contentValues )
                .build();
    }

}
