// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Client of the media database. The database is not on this device, so every request that can
 * fail fails with {@link MediaDatabaseException#ERROR_NOT_AVAILABLE}; rich metadata given as raw
 * bytes is decoded from those bytes.
 */
public class MediaDatabaseClient {

    private final Context mContext;

    /**
     * @param context A context
     */
    public MediaDatabaseClient(Context context) {
        mContext = context;
    }

    private static MediaDatabaseException notAvailable() {
        return new MediaDatabaseException(MediaDatabaseException.ERROR_NOT_AVAILABLE,
                "The media database is not available");
    }

    /**
     * @param condition The query
     * @param projection The columns
     * @return The rows
     * @throws MediaDatabaseException always: there is no database
     */
    public Cursor query(QueryCondition condition, String[] projection)
            throws MediaDatabaseException {
        throw notAvailable();
    }

    /**
     * @param condition The insert
     * @param values The row
     * @return The id of the new row
     * @throws MediaDatabaseException always: there is no database
     */
    public long insert(InsertCondition condition, ContentValues values)
            throws MediaDatabaseException {
        throw notAvailable();
    }

    /**
     * @param condition The insert
     * @param values The rows
     * @return The number of rows inserted
     * @throws MediaDatabaseException always: there is no database
     */
    public int bulkInsert(InsertCondition condition, ContentValues[] values)
            throws MediaDatabaseException {
        throw notAvailable();
    }

    /**
     * @param condition The update
     * @param values The new values
     * @return The number of rows updated
     * @throws MediaDatabaseException always: there is no database
     */
    public int update(UpdateCondition condition, ContentValues values)
            throws MediaDatabaseException {
        throw notAvailable();
    }

    /**
     * @param condition The delete
     * @return The number of rows deleted
     * @throws MediaDatabaseException always: there is no database
     */
    public int delete(DeleteCondition condition) throws MediaDatabaseException {
        throw notAvailable();
    }

    /**
     * @param volume The volume
     * @param id The media
     * @param type The kind of metadata
     * @param clazz The class of the metadata
     * @return The metadata
     * @throws MediaDatabaseException always: there is no database
     */
    public Object getRichMetadata(String volume, long id, String type, Class<?> clazz)
            throws MediaDatabaseException {
        throw notAvailable();
    }

    /**
     * Decodes rich metadata from its raw bytes.
     * @param blob The raw bytes
     * @param clazz The class of the metadata
     * @return The metadata, or null for an unknown class or no bytes
     */
    public Object getRichMetadata(byte[] blob, Class<?> clazz) {
        if (blob == null) {
            return null;
        }
        if (CoverArt.class.equals(clazz)) {
            return RichMetadataFactory.createCoverArt(blob);
        }
        if (Smfmf.class.equals(clazz)) {
            return RichMetadataFactory.createSmfmf(blob);
        }
        return null;
    }

    /**
     * @param volume The volume
     * @param id The media
     * @param type The kind of metadata
     * @param metadata The metadata
     * @throws MediaDatabaseException always: there is no database
     */
    public void setRichMetadata(String volume, long id, String type, Object metadata)
            throws MediaDatabaseException {
        throw notAvailable();
    }
}
