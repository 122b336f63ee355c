/*
 * Keeps the media_status table, which pairs each local media row with a cloud media row of equal
 * media_hash and copies the local row's metadata next to the cloud id. syncMedia rebuilds that
 * pairing for one local_id through the provider's query, delete and insert. It removes the status
 * row when the local row, its hash or every matching cloud row is missing, and otherwise inserts
 * values built from a LocalMediaItem and a chosen CloudMediaItem. syncAllMedias works on the
 * writable database in one transaction. It drops status rows whose local or cloud side is gone,
 * bulk-inserts local medias with exactly one cloud match in SQL, and passes those with several
 * matches to syncMedia.
 */
package com.sonyericsson.album.amazon.sync;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.sonyericsson.album.media.AlbumMediaProvider;
import com.sonyericsson.album.media.AlbumMediaStore;

class MediaStatusSyncer {

    /**
     * Used only to resolve the content URIs of the local, cloud and status tables.
     */
    private final Context mContext;

    /**
     * Snapshot of one local media row. It is built both from the provider's local_medias query and
     * from the raw join in createMediaStatus, whose column aliases repeat these names, so each
     * source must expose every column read below.
     */
    private static class LocalMediaItem {
        private long mLocalId;
        private int mLocalMediaId;
        private String mLocalData;
        private int mLocalDateAdded;
        private String mMediaHash;
        private String mMediaName;
        private int mMediaSize;
        private String mMediaMimeType;
        private int mMediaWidth;
        private int mMediaHeight;
        /**
         * Still read from the cursor and copied into media_status by getMediaStatusValues and by
         * the bulk insert.
         */
        @Deprecated
        private int mLocalStorageId;
        private int mMediaDateModified;
        private int mMediaOrientation;
        private int mMediaDuration;
        private int mMediaHidden;
        private long mMediaStoreDateTaken;
        private int mMediaRating;
        private int mMediaSomcType;
        private long mMediaSomcDateTaken;
        private int mMediaIsHdr;

        /**
         * Reads only the row the cursor is on and never moves it, so the caller must position the
         * cursor first.
         */
        LocalMediaItem(Cursor cursor) {
            mLocalMediaId = cursor.getInt(cursor.getColumnIndex("local_media_id"));
            mLocalId = cursor.getLong(cursor.getColumnIndex("local_id"));
            mMediaName = cursor.getString(cursor.getColumnIndex("media_name"));
            mMediaHash = cursor.getString(cursor.getColumnIndex("media_hash"));
            mLocalData = cursor.getString(cursor.getColumnIndex("local_data"));
            mLocalStorageId = cursor.getInt(cursor.getColumnIndex("local_storage_id"));
            mLocalDateAdded = cursor.getInt(cursor.getColumnIndex("local_date_added"));
            mMediaDateModified = cursor.getInt(cursor.getColumnIndex("media_date_modified"));
            mMediaSize = cursor.getInt(cursor.getColumnIndex("media_size"));
            mMediaMimeType = cursor.getString(cursor.getColumnIndex("media_mime_type"));
            mMediaWidth = cursor.getInt(cursor.getColumnIndex("media_width"));
            mMediaHeight = cursor.getInt(cursor.getColumnIndex("media_height"));
            mMediaOrientation = cursor.getInt(cursor.getColumnIndex("media_orientation"));
            mMediaDuration = cursor.getInt(cursor.getColumnIndex("media_duration"));
            mMediaHidden = cursor.getInt(cursor.getColumnIndex("media_hidden"));
            mMediaStoreDateTaken = cursor.getLong(cursor.getColumnIndex("media_date_taken"));
            mMediaRating = cursor.getInt(cursor.getColumnIndex("media_rating"));
            mMediaSomcType = cursor.getInt(cursor.getColumnIndex("media_somc_type"));
            mMediaSomcDateTaken = cursor.getLong(cursor.getColumnIndex("media_somc_date_taken"));
            mMediaIsHdr = cursor.getInt(cursor.getColumnIndex("media_is_hdr"));
        }

        String getLocalData() {
            return mLocalData;
        }

        int getLocalDateAdded() {
            return mLocalDateAdded;
        }

        long getLocalId() {
            return mLocalId;
        }

        int getLocalMediaId() {
            return mLocalMediaId;
        }

        @Deprecated
        int getLocalStorageId() {
            return mLocalStorageId;
        }

        int getMediaDateModified() {
            return mMediaDateModified;
        }

        int getMediaDuration() {
            return mMediaDuration;
        }

        String getMediaHash() {
            return mMediaHash;
        }

        int getMediaHeight() {
            return mMediaHeight;
        }

        int getMediaHidden() {
            return mMediaHidden;
        }

        int getMediaIsHdr() {
            return mMediaIsHdr;
        }

        String getMediaMimeType() {
            return mMediaMimeType;
        }

        String getMediaName() {
            return mMediaName;
        }

        int getMediaOrientation() {
            return mMediaOrientation;
        }

        int getMediaRating() {
            return mMediaRating;
        }

        int getMediaSize() {
            return mMediaSize;
        }

        long getMediaSomcDateTaken() {
            return mMediaSomcDateTaken;
        }

        int getMediaSomcType() {
            return mMediaSomcType;
        }

        long getMediaStoreDateTaken() {
            return mMediaStoreDateTaken;
        }

        int getMediaWidth() {
            return mMediaWidth;
        }

    }

    /**
     * Only the cloud id, name, hash and status are read. syncMedia compares the status against the
     * literal "AVAILABLE" and the name against the local media name.
     */
    private static class CloudMediaItem {
        private String mCloudMediaId;
        private String mMediaName;
        private String mMediaHash;
        private String mStatus;

        CloudMediaItem(Cursor cursor) {
            mCloudMediaId = cursor.getString(cursor.getColumnIndex("cloud_media_id"));
            mMediaName = cursor.getString(cursor.getColumnIndex("media_name"));
            mMediaHash = cursor.getString(cursor.getColumnIndex("media_hash"));
            mStatus = cursor.getString(cursor.getColumnIndex("cloud_media_status"));
        }

        String getCloudMediaId() {
            return mCloudMediaId;
        }

        public String getMediaHash() {
            return mMediaHash;
        }

        String getMediaName() {
            return mMediaName;
        }

        String getStatus() {
            return mStatus;
        }

    }

    MediaStatusSyncer(Context context) {
        mContext = context;
    }

    /**
     * Rebuilds the status row of one local media, identified by local_id. Cancellation is checked
     * once on entry, so when createMediaStatus calls this per item, a cancel stops the loop at the
     * next item and the OperationCanceledException propagates to syncAllMedias.
     */
    void syncMedia(long localId, ContentProviderClient client, CancellationSignal signal)
            throws OperationCanceledException {
        signal.throwIfCanceled();

        // The cast relies on the client reaching an AlbumMediaProvider running in this process,
        // since it calls that provider's methods directly.
        AlbumMediaProvider localProvider = (AlbumMediaProvider)client.getLocalContentProvider();
        LocalMediaItem localItem;
        // localId is a long, so the selection built from it holds only digits. Only the first row
        // returned is used.
        try (Cursor localCursor = localProvider.query(AlbumMediaStore.LocalMedias.getContentUri(mContext), null,
                "local_id=" + localId, null, null)) {
            // Without a local row there is nothing to pair, so any leftover status row for this
            // local_id is removed.
            if (localCursor == null || !localCursor.moveToFirst()) {
                localProvider.delete(AlbumMediaStore.MediaStatus.getContentUri(mContext),
                        "local_id=" + localId, null);
                return;
            }
            localItem = new LocalMediaItem(localCursor);
        }

        // A local media with no hash cannot be matched to a cloud media by media_hash, so its
        // status row is removed as well.
        if (localItem.getMediaHash() == null) {
            localProvider.delete(AlbumMediaStore.MediaStatus.getContentUri(mContext),
                    "local_id=" + localId, null);
            return;
        }

        // The hash is passed as a bound argument, which keeps hash text out of the SQL.
        try (Cursor cloudCursor = localProvider.query(AlbumMediaStore.CloudMedias.getContentUri(mContext),
                null, "media_hash=?", new String[] {
                    localItem.getMediaHash()
                }, null)) {

            // No cloud copy with this hash means no pairing; the status row is deleted, just as
            // when the local side is missing.
            if (cloudCursor == null || cloudCursor.getCount() == 0) {
                localProvider.delete(AlbumMediaStore.MediaStatus.getContentUri(mContext),
                        "local_id=" + localId, null);
                return;
            }

            // Prefer an available cloud item with the same name, then any available one,
            // then the first unavailable one.
            CloudMediaItem cloudItem = null;
            // The cursor starts before the first row, so the first moveToNext lands on row 0. Each
            // available row overwrites the choice, so without a name match the last available row
            // wins. Example with local name "c.jpg" and rows PENDING, AVAILABLE "a.jpg", AVAILABLE
            // "b.jpg": the pick is PENDING, then "a.jpg", then "b.jpg". A later AVAILABLE "c.jpg"
            // would stop the loop at once.
            while (cloudCursor.moveToNext()) {
                CloudMediaItem item = new CloudMediaItem(cloudCursor);
                if (item.getStatus().equals("AVAILABLE")) {
                    cloudItem = item;
                    if (localItem.getMediaName().equals(item.getMediaName())) {
                        break;
                    }
                } else if (cloudItem == null) {
                    cloudItem = item;
                }
            }

            if (cloudItem != null) {
                // Only the cloud id comes from the chosen cloud row; every other column is copied
                // from the local row.
                localProvider.insert(AlbumMediaStore.MediaStatus.getContentUri(mContext),
                        getMediaStatusValues(localItem, cloudItem));
            }
        }
    }

    /**
     * Order matters: stale rows are removed first, then fresh pairings are written. The whole pass
     * shares one transaction.
     */
    void syncAllMedias(ContentProviderClient client, CancellationSignal signal) throws OperationCanceledException {
        AlbumMediaProvider localProvider = (AlbumMediaProvider)client.getLocalContentProvider();
        // The deletes and the bulk insert run on this database directly, while the items resolved
        // through syncMedia go through the provider's query, delete and insert, all on the calling
        // thread while the transaction is open.
        SQLiteDatabase db = localProvider.getDatabaseHelper().getWritableDatabase();

        // If any step throws, including a cancel raised in syncMedia, setTransactionSuccessful is
        // skipped. endTransaction then rolls back everything written in this transaction.
        db.beginTransaction();

        try {
            deleteMissedLocalMedia(db);
            deleteMissedCloudMedia(db);
            createMediaStatus(db, client, signal);
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Works in two phases split by how many cloud rows share a local media's hash. In the first
     * phase, cloud_medias.cloud_media_id is a bare column under GROUP BY. With COUNT(*)=1 the
     * group holds a single row, so that value is the only match, stored whatever its status. For
     * example, a hash matched by c1 alone is written directly, while one matched by c1 and c2 goes
     * to the second phase. Local medias with no match produce no joined rows and are touched by
     * neither phase.
     */
    private void createMediaStatus(SQLiteDatabase db, ContentProviderClient client, CancellationSignal signal)
            throws OperationCanceledException {
        // Local medias matching exactly one cloud media are written directly.
        db.execSQL(" INSERT OR REPLACE INTO media_status(" +
                "local_media_id," +
                "cloud_media_id," +
                "local_id," +
                "local_data," +
                "local_storage_id," +
                "local_date_added," +
                "media_date_modified," +
                "media_name," +
                "media_hash," +
                "media_size," +
                "media_mime_type," +
                "media_width," +
                "media_height," +
                "media_orientation," +
                "media_duration," +
                "media_hidden," +
                "media_date_taken," +
                "media_rating," +
                "media_somc_type," +
                "media_somc_date_taken," +
                "media_is_hdr)" +
                " SELECT " +
                "local_medias.local_media_id AS local_media_id," +
                "cloud_medias.cloud_media_id AS cloud_media_id," +
                "local_medias.local_id AS local_id," +
                "local_medias.local_data AS local_data," +
                "local_medias.local_storage_id AS local_storage_id," +
                "local_medias.local_date_added AS local_date_added," +
                "local_medias.media_date_modified AS media_date_modified," +
                "local_medias.media_name AS media_name," +
                "local_medias.media_hash AS media_hash," +
                "local_medias.media_size AS media_size," +
                "local_medias.media_mime_type AS media_mime_type," +
                "local_medias.media_width AS media_width," +
                "local_medias.media_height AS media_height," +
                "local_medias.media_orientation AS media_orientation ," +
                "local_medias.media_duration AS media_duration," +
                "local_medias.media_hidden AS media_hidden," +
                "local_medias.media_date_taken AS media_date_taken," +
                "local_medias.media_rating AS media_rating," +
                "local_medias.media_somc_type AS media_somc_type," +
                "local_medias.media_somc_date_taken AS media_somc_date_taken," +
                "local_medias.media_is_hdr AS media_is_hdr" +
                " FROM local_medias" +
                " INNER JOIN cloud_medias ON " +
                "local_medias.media_hash=cloud_medias.media_hash" +
                " GROUP BY local_medias.local_media_id" +
                " HAVING " + " COUNT(*)=1");

        // Local medias matching several cloud medias are resolved one by one.
        String sql  = " SELECT " +
                "local_medias.local_media_id AS local_media_id," +
                "cloud_medias.cloud_media_id AS cloud_media_id," +
                "local_medias.local_id AS local_id," +
                "local_medias.local_data AS local_data," +
                "local_medias.local_storage_id AS local_storage_id," +
                "local_medias.local_date_added AS local_date_added," +
                "local_medias.media_date_modified AS media_date_modified," +
                "local_medias.media_name AS media_name," +
                "local_medias.media_hash AS media_hash," +
                "local_medias.media_size AS media_size," +
                "local_medias.media_mime_type AS media_mime_type," +
                "local_medias.media_width AS media_width," +
                "local_medias.media_height AS media_height," +
                "local_medias.media_orientation AS media_orientation ," +
                "local_medias.media_duration AS media_duration," +
                "local_medias.media_hidden AS media_hidden," +
                "local_medias.media_date_taken AS media_date_taken," +
                "local_medias.media_rating AS media_rating," +
                "local_medias.media_somc_type AS media_somc_type," +
                "local_medias.media_somc_date_taken AS media_somc_date_taken," +
                "local_medias.media_is_hdr AS media_is_hdr" +
                " FROM local_medias" +
                " INNER JOIN cloud_medias ON " +
                "local_medias.media_hash=cloud_medias.media_hash" +
                " GROUP BY local_medias.local_media_id" +
                " HAVING " + " COUNT(*)>1";

        // The aliases equal the column names LocalMediaItem reads, so each grouped row can be
        // wrapped directly.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                LocalMediaItem item = new LocalMediaItem(cursor);
                // Only local_id is taken from the grouped row; syncMedia queries the local row
                // again and chooses among all cloud rows with that hash.
                syncMedia(item.getLocalId(), client, signal);
            }
        }
    }

    /**
     * Removes status rows whose cloud_media_id is absent from cloud_medias. A NULL cloud_media_id
     * never satisfies the equality, so such rows are deleted too.
     */
    private void deleteMissedCloudMedia(SQLiteDatabase db) {
        db.execSQL(" DELETE FROM media_status WHERE " +
                " NOT EXISTS ( SELECT 1 FROM cloud_medias WHERE " +
                "media_status.cloud_media_id=" +
                "cloud_medias.cloud_media_id)");
    }

    /**
     * Removes status rows whose local_media_id is absent from local_medias. As with the cloud
     * side, a NULL id is never matched, so those rows are deleted as well.
     */
    private void deleteMissedLocalMedia(SQLiteDatabase db) {
        db.execSQL(" DELETE FROM media_status WHERE " +
                " NOT EXISTS ( SELECT 1 FROM local_medias WHERE " +
                "media_status.local_media_id=" +
                "local_medias.local_media_id)");
    }

    /**
     * Fills the same 21 columns as the bulk INSERT in createMediaStatus, so rows from both paths
     * have the same shape. media_date_taken takes the value of getMediaStoreDateTaken.
     */
    private ContentValues getMediaStatusValues(LocalMediaItem localItem, CloudMediaItem cloudItem) {
        ContentValues values = new ContentValues();

        values.put("local_media_id", localItem.getLocalMediaId());
        values.put("cloud_media_id", cloudItem.getCloudMediaId());
        values.put("local_id", localItem.getLocalId());
        values.put("media_name", localItem.getMediaName());
        values.put("media_hash", localItem.getMediaHash());
        values.put("local_data", localItem.getLocalData());
        values.put("local_storage_id", localItem.getLocalStorageId());
        values.put("local_date_added", localItem.getLocalDateAdded());
        values.put("media_date_modified", localItem.getMediaDateModified());
        values.put("media_orientation", localItem.getMediaOrientation());
        values.put("media_size", localItem.getMediaSize());
        values.put("media_mime_type", localItem.getMediaMimeType());
        values.put("media_width", localItem.getMediaWidth());
        values.put("media_height", localItem.getMediaHeight());
        values.put("media_duration", localItem.getMediaDuration());
        values.put("media_hidden", localItem.getMediaHidden());
        values.put("media_date_taken", localItem.getMediaStoreDateTaken());
        values.put("media_rating", localItem.getMediaRating());
        values.put("media_somc_type", localItem.getMediaSomcType());
        values.put("media_somc_date_taken", localItem.getMediaSomcDateTaken());
        values.put("media_is_hdr", localItem.getMediaIsHdr());

        return values;
    }

}
