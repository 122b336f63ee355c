package com.sonyericsson.album.amazon.sync;

import android.content.ContentProviderClient;
import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.album.media.AlbumMediaProvider;

/**
 * Synchronizes between local media files and upload black list.
 */
public class AmazonUploadBlackListSyncer {

    /**
     * Selects black-list rows whose media no longer exists, or whose size is known and below the
     * bound parameter. Rows with an unknown size are kept.
     */
    private static final String SQL_DELETE_BLACK_LIST = " DELETE FROM upload_black_list "
            + "WHERE local_media_id IN ("
            + " SELECT "
            + "B.local_media_id "
            + "FROM upload_black_list B "
            + "LEFT OUTER JOIN local_medias L ON B.local_medias_id = L.local_media_id "
            + "AND B.local_id = L.local_id "
            + "WHERE L.local_id IS NULL  "
            + "OR (L.media_size IS NOT NULL  "
            + "AND L.media_size<?))";

    /**
     * Synchronizes between local media files and upload black list for Amazon Cloud Drive service.
     *
     * @param client {@link ContentProviderClient} to query local media files.
     */
    public void syncAllMedias(ContentProviderClient client) {
        // getLocalContentProvider is null when the provider is not in this process, and then
        // nothing is synced.
        AlbumMediaProvider provider = (AlbumMediaProvider) client.getLocalContentProvider();
        if (provider == null) {
            return;
        }
        SQLiteDatabase db = provider.getDatabaseHelper().getWritableDatabase();

        //remove entries whose media is gone or smaller than the uploadable size limit (2 GiB)
        db.execSQL(SQL_DELETE_BLACK_LIST, new String[] {
                String.valueOf(2147483648L)
        });
    }

}
