/*
 * Writes album-to-photo links into the provider's album-photos table as one batch. The constructor
 * copies the input array. insert queues an insert for every link. insertOrUpdate first queries
 * each link by its album id and photo id, and queues an insert only for links with no matching
 * row. Both paths build their operations through AlbumPhotoMapper and pass the collected batch to
 * the inherited applyBatch.
 */
package com.sonyericsson.album.online.socialcloud.syncer.persister;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.sonyericsson.album.online.socialcloud.provider.AlbumPhotos;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProvider;
import com.sonyericsson.album.online.socialcloud.syncer.composer.AlbumPhoto;
import com.sonyericsson.album.online.socialcloud.syncer.persister.mapper.AlbumPhotoMapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.PersistStatus;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * An {@link com.sonyericsson.album.provider.Persister} for album-photo relation. That is AlbumPhoto objects.
 */
public class AlbumPhotosPersister extends Persister {

    /**
     * Matches a link by both ids; getStatus fills the two placeholders in album, then photo,
     * order.
     */
    private static final String ALBUM_PHOTO_SELECTION = "album_id=? AND photo_id=?";

    private final AlbumPhoto[] mAlbumPhotos;

    /**
     * Constructs an AlbumPhotosPersister object with given albumPhoto relations.
     *
     * @param resolver ContentResolver used in modifying Albums database.
     * @param photos Album photos to be persisted.
     */
    public AlbumPhotosPersister( final ContentResolver resolver, final AlbumPhoto[] photos ) {
        super( resolver );
        // Copying the array keeps later changes to the caller's array out of the batch; a null
        // input becomes an empty array, so the loops queue nothing.
        mAlbumPhotos = (photos != null) ? photos.clone() : new AlbumPhoto[ 0 ];
    }

    @Override
    public Result insert() {
        BatchApplyer batchApplyer = new BatchApplyer( SocialCloudProvider.AUTHORITY );
        for ( AlbumPhoto photo : mAlbumPhotos ) {
            batchApplyer.add( getInsertOperation( photo ) );
        }
        return applyBatch( batchApplyer );
    }

    @Override
    public Result insertOrUpdate() {
        BatchApplyer batchApplyer = new BatchApplyer( SocialCloudProvider.AUTHORITY );
        for ( AlbumPhoto photo : mAlbumPhotos ) {
            // getStatus here yields only UP_TO_DATE or NOT_FOUND, so existing links are left as
            // they are and only missing ones are inserted.
            if ( getStatus( mResolver, photo ) == PersistStatus.NOT_FOUND ) {
                batchApplyer.add( getInsertOperation( photo ) );
            }
        }
        return applyBatch( batchApplyer );
    }

    private ContentProviderOperation getInsertOperation( AlbumPhoto photo ) {
        ContentValues contentValues = new AlbumPhotoMapper( photo ).toContentValues();
        return ContentProviderOperation.newInsert( AlbumPhotos.CONTENT_URI )
                .withValues( contentValues )
                .build();
    }

    /**
     * Any returned row counts as a match. For example, album 3 and photo 7 give the arguments "3"
     * and "7". A null cursor is treated like an empty one and yields NOT_FOUND.
     */
    private static PersistStatus getStatus( final ContentResolver resolver, final AlbumPhoto albumPhoto ) {
        String[] selArgs = { String.valueOf( albumPhoto.getAlbumId() ), String.valueOf( albumPhoto.getPhotoId() ) };
        Cursor cursor = QueryWrapper.query( resolver, AlbumPhotos.CONTENT_URI, null, ALBUM_PHOTO_SELECTION, selArgs );
        try {
            if ( cursor != null && cursor.moveToFirst() ) {
                return PersistStatus.UP_TO_DATE;
            }
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
        return PersistStatus.NOT_FOUND;
    }

}
