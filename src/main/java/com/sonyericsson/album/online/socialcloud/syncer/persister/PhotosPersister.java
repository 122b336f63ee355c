/*
 * Stores synced photos in the provider's photos table, batching one operation per photo. insert
 * queues an insert for every photo, and update queues an update by external_id for every photo.
 * insertOrUpdate first reads each photo's stored modification date, then queues an insert for a
 * missing row, an update for a changed date, and nothing for a matching date. Values come from
 * PhotoMapper. insertOrUpdate also catches constraint violations raised while the batch is
 * applied, logging them and cancelling its result so the exception does not escape.
 */
package com.sonyericsson.album.online.socialcloud.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialcloud.provider.Photos;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProvider;
import com.sonyericsson.album.online.socialcloud.syncer.Photo;
import com.sonyericsson.album.online.socialcloud.syncer.persister.mapper.PhotoMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.PersistStatus;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * An {@link com.sonyericsson.album.provider.Persister} for Photo objects.
 */
public class PhotosPersister extends Persister {

    /**
     * Only the modification date is read back, since it is the sole field compared when
     * classifying a photo.
     */
    private static final String[] PHOTO_DATE_MODIFIED_PROJECTION = new String[] {
        "photo_date_modified"
    };
    private static final String EXTERNAL_ID_SELECTION = "external_id=?";

    private final Photo[] mPhotos;

    /**
     * Constructs a PhotosPersister object with given photos.
     *
     * @param resolver ContentResolver used in modifying Photos database.
     * @param photos Photos to be persisted.
     */
    public PhotosPersister( final ContentResolver resolver, final Photo[] photos )
            throws IllegalArgumentException {
        super( resolver );
        // Defensive copy; a null array becomes empty, so every method applies an empty batch.
        mPhotos = (photos != null) ? photos.clone() : new Photo[ 0 ];
    }

    @Override
    public Result insert() {
        BatchApplyer batchApplyer = new BatchApplyer( SocialCloudProvider.AUTHORITY );
        for ( Photo photo : mPhotos ) {
            batchApplyer.add( getInsertOperation( photo ) );
        }
        return applyBatch( batchApplyer );
    }

    @Override
    public Result update() {
        BatchApplyer batchApplyer = new BatchApplyer( SocialCloudProvider.AUTHORITY );
        for ( Photo photo : mPhotos ) {
            batchApplyer.add( getUpdateOperation( photo ) );
        }
        return applyBatch( batchApplyer );
    }

    @Override
    public Result insertOrUpdate() {
        BatchApplyer batchApplyer = new BatchApplyer( SocialCloudProvider.AUTHORITY );
        for ( Photo photo : mPhotos ) {
            // Each photo costs one query before anything is written, so all classifications are
            // made against the table as it was before this batch.
            switch ( getStatus( mResolver, photo ) ) {
                case UP_TO_DATE:
                    break; // do nothing
                case NOT_FOUND:
                    batchApplyer.add( getInsertOperation( photo ) );
                    break;
                case DIRTY:
                    batchApplyer.add( getUpdateOperation( photo ) );
                    break;
                default:
                    break;
            }
        }
        // The result starts as OK and the applied batch's result is appended to it. If applyBatch
        // throws SQLiteConstraintException, the message is logged, cancel is called on this
        // result, and this result is returned instead.
        Result result = Result.newOk();
        try {
            result.append( applyBatch( batchApplyer ) );
        } catch( SQLiteConstraintException e ) {
            Logger.e( e.getMessage() );
            result.cancel();
        }
        return result;
    }

    private ContentProviderOperation getInsertOperation( final Photo photo ) {
        ContentValues contentValues = new PhotoMapper( photo ).toContentValues();
        return ContentProviderOperation.newInsert( Photos.CONTENT_URI )
                .withValues( contentValues )
                .build();
    }

    private ContentProviderOperation getUpdateOperation( final Photo photo ) {
        ContentValues contentValues = new PhotoMapper( photo ).toContentValues();
        String selArg = String.valueOf( photo.getExternalId() );
        return ContentProviderOperation.newUpdate( Photos.CONTENT_URI )
                .withValues( contentValues )
                .withSelection( EXTERNAL_ID_SELECTION, new String[] { selArg } )
                .build();
    }

    private static PersistStatus getStatus( final ContentResolver resolver, final Photo photo ) {
        String[] selArgs = { String.valueOf( photo.getExternalId() ) };
        Cursor cursor = QueryWrapper.query( resolver, Photos.CONTENT_URI,
                PHOTO_DATE_MODIFIED_PROJECTION, EXTERNAL_ID_SELECTION, selArgs );
        try {
            // A null or empty cursor means no row has this external id, which gives NOT_FOUND; if
            // several rows match, only the first is compared.
            return cursor != null && cursor.moveToFirst()
                    ? getStatus( photo, cursor.getColumnIndex( "photo_date_modified" ), cursor )
                    : PersistStatus.NOT_FOUND;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     * The stored value is boxed so that Long.equals can compare it with the photo's date. For
     * example, a stored 1500 against a photo date of 1500 gives UP_TO_DATE, against 1600 gives
     * DIRTY, and a null photo date also gives DIRTY.
     */
    private static PersistStatus getStatus( final Photo photo, final int dateModifiedRow, final Cursor cursor ) {
        Long dateModified = Long.valueOf( cursor.getLong( dateModifiedRow ) );
        return dateModified.equals( photo.getDateModified() ) ? PersistStatus.UP_TO_DATE : PersistStatus.DIRTY;
    }

}
