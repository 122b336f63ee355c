/*
 * Stores synced albums in the provider's albums table, batching one operation per album and
 * applying it through the inherited applyBatch. insert and update queue an insert or an update for
 * every album without checking, and updates target the row whose external_id matches.
 * insertOrUpdate first reads each album's stored modification date and title, then sorts it into
 * one of three cases. A missing row is inserted, a row whose date or title differs is updated, and
 * a matching row is left out of the batch. Row values come from AlbumMapper in every case.
 */
package com.sonyericsson.album.online.socialcloud.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.album.online.socialcloud.provider.Albums;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProvider;
import com.sonyericsson.album.online.socialcloud.syncer.Album;
import com.sonyericsson.album.online.socialcloud.syncer.persister.mapper.AlbumMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.PersistStatus;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * An {@link com.sonyericsson.album.provider.Persister} for Album objects.
 */
public class AlbumsPersister extends Persister {

    /**
     * Only the two columns compared in isUpToDate are read back when checking an album's state.
     */
    private static final String[] ALBUM_MODIFIED_PROJECTION = new String[] {
        "album_date_modified", "album_title"
    };
    /**
     * Albums are identified by their external id, both in the status query and in update
     * operations.
     */
    private static final String EXTERNAL_ID_SELECTION = "external_id=?";

    private final Album[] mAlbums;

    /**
     * Constructs an AlbumsPersister object with given albums.
     *
     * @param resolver ContentResolver used in modifying Albums database.
     * @param albums Albums to be persisted.
     */
    public AlbumsPersister( final ContentResolver resolver, final Album[] albums ) {
        super( resolver );
        // Defensive copy; a null array becomes empty, which gives an empty batch.
        mAlbums = (albums != null) ? albums.clone() : new Album[ 0 ];
    }

    @Override
    public Result insert() {
        BatchApplyer batchApplyer = new BatchApplyer( SocialCloudProvider.AUTHORITY );
        for ( Album album : mAlbums ) {
            batchApplyer.add( getInsertOperation( album ) );
        }
        return applyBatch( batchApplyer );
    }

    @Override
    public Result update() {
        BatchApplyer batchApplyer = new BatchApplyer( SocialCloudProvider.AUTHORITY );
        for ( Album album : mAlbums ) {
            batchApplyer.add( getUpdateOperation( album ) );
        }
        return applyBatch( batchApplyer );
    }

    @Override
    public Result insertOrUpdate() {
        BatchApplyer batchApplyer = new BatchApplyer( SocialCloudProvider.AUTHORITY );
        for ( Album album : mAlbums ) {
            // One query runs per album before the batch is applied, so every classification
            // reflects the table as it was before any of these operations.
            switch ( getStatus( mResolver, album ) ) {
                case UP_TO_DATE:
                    break; // do nothing
                case NOT_FOUND:
                    batchApplyer.add( getInsertOperation( album ) );
                    break;
                case DIRTY:
                    batchApplyer.add( getUpdateOperation( album ) );
                    break;
                default:
                    break;
            }
        }
        return applyBatch( batchApplyer );
    }

    private ContentProviderOperation getInsertOperation( Album album ) {
        ContentValues contentValues = new AlbumMapper( album ).toContentValues();
        return ContentProviderOperation.newInsert( Albums.CONTENT_URI )
                .withValues( contentValues )
                .build();
    }

    private ContentProviderOperation getUpdateOperation( final Album album ) {
        ContentValues contentValues = new AlbumMapper( album ).toContentValues();
        // String.valueOf turns the external id into the selection argument; for example, 42
        // becomes "42".
        String selArg = String.valueOf( album.getExternalId() );
        return ContentProviderOperation.newUpdate( Albums.CONTENT_URI )
                .withValues( contentValues )
                .withSelection( EXTERNAL_ID_SELECTION, new String[] { selArg } )
                .build();
    }

    private static PersistStatus getStatus( final ContentResolver resolver, final Album album ) {
        String[] selArgs = { String.valueOf( album.getExternalId() ) };
        // If several rows share the external id, only the first is compared.
        Cursor cursor = QueryWrapper.query( resolver, Albums.CONTENT_URI,
                ALBUM_MODIFIED_PROJECTION, EXTERNAL_ID_SELECTION, selArgs );
        try {
            // getColumnIndex finds the columns by name, so the order in ALBUM_MODIFIED_PROJECTION
            // does not matter here.
            return cursor != null && cursor.moveToFirst()
                    ? getStatus( album, cursor.getLong( cursor.getColumnIndex( "album_date_modified" ) ),
                            cursor.getString( cursor.getColumnIndex( "album_title" ) ) )
                    : PersistStatus.NOT_FOUND;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }

    private static PersistStatus getStatus( final Album album, final Long dateModified, final String title ) {
        return isUpToDate( album, dateModified, title ) ? PersistStatus.UP_TO_DATE : PersistStatus.DIRTY;
    }

    /**
     * Long.equals is false for a null argument, so an album without a modification date counts as
     * DIRTY; TextUtils.equals treats two null titles as equal. For example, a stored date of 1000
     * and title "Trip", compared against an album with date 1000 and title "Trip 2", gives DIRTY.
     */
    private static boolean isUpToDate( final Album album, final Long dateModified, final String title ) {
        return dateModified.equals( album.getDateModified() ) && TextUtils.equals( title, album.getTitle() );
    }

}
