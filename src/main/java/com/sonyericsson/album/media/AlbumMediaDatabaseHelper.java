/*
 * Defines the SQLite schema for a media store that keeps cloud file nodes and local media side by
 * side and merges them into one view with a status per item. SQLiteOpenHelper calls onConfigure
 * each time the file is opened, which turns on foreign keys. It then calls onCreate for a new
 * file, and onUpgrade or onDowngrade when the stored version differs from DB_VERSION; both of
 * those call onCreate. Each create step drops its table or view before building it, so any version
 * change rebuilds the whole schema empty. Cloud data sits in nodes, props, edges and labels and is
 * read through the cloud_medias view; local_medias, media_status and cloud_medias feed the
 * media_files view; prefs and the upload tables stand alone.
 */
package com.sonyericsson.album.media;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.RestrictTo;

/**
 * SQLite database helper class.
 */
public class AlbumMediaDatabaseHelper extends SQLiteOpenHelper {

    /**
     * DB_NAME database name .
     */
    @RestrictTo(RestrictTo.Scope.TESTS)
    static final String DB_NAME = "albummediastore.db";
    /**
     * DB_VERSION database end point version.
     */
    private static final int DB_VERSION = 11;

    /**
     * Constructor AlbumMediaDatabaseHelper.
     *
     * @param context to initialize.
     */
    AlbumMediaDatabaseHelper(final Context context) {
        // Passes a null cursor factory, so the platform default is used. The file is only opened
        // or created when a readable or writable database is first requested. DB_VERSION decides
        // whether an existing file goes through onUpgrade or onDowngrade, and both wipe every
        // table.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * onConfigure method calls.
     *
     * @param db SQLiteDatabase object.
     */
    @Override
    public void onConfigure(final SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign key enforcement off on each new connection. Without this call the
        // ON DELETE CASCADE clauses on props, labels and edges would never fire, and deleting a
        // nodes row would leave its props, labels and edges behind. SQLiteOpenHelper runs this
        // before onCreate or onUpgrade on every open.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * onCreate method calls.
     *
     * @param db SQLiteDatabase object.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Order matters here. nodes comes first because props, labels and edges declare foreign
        // keys to it, and createLabelTable builds an index on nodes. cloud_medias selects from
        // nodes, props and edges. media_files selects from local_medias, media_status and
        // cloud_medias. Each of these is made only after the objects it reads. Every helper drops
        // its object first, so the same sequence also rebuilds an existing file.
        createNodeTable(db);
        createPropertyTable(db);
        createLabelTable(db);
        createEdgeTable(db);
        createPrefsTable(db);
        createCloudMediaView(db);
        createLocalMediaTable(db);
        createMediaStatusTable(db);
        createMediaFilesTable(db);
        createUploadStatusTable(db);
        createUploadQueueTable(db);
        createUploadBlackListTable(db);
        createUploadQuotaTable(db);
    }

    /**
     * onUpgrade method calls.
     * @param db is SQLiteDatabase object.
     * @param oldVersion is old database version to upgrade.
     * @param newVersion is new database version to upgrade.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Every upgrade, whatever oldVersion and newVersion are, drops and recreates every table
        // and view. Stored rows are discarded rather than migrated, and neither version number is
        // consulted.
        onCreate(db);
    }

    /**
     * onDowngrade method calls.
     * @param db is SQLiteDatabase object.
     * @param oldVersion is old database version to downgrade.
     * @param newVersion is new database version to downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Handles a downgrade the same way as an upgrade, rebuilding the schema empty. Without
        // this override, SQLiteOpenHelper's default onDowngrade throws, and the database could not
        // be opened.
        onCreate(db);
    }

    /**
     * Builds cloud_medias, one row per nodes row whose kind is 'FILE'. Node and props columns are
     * renamed to the media_* names that local_medias uses, so media_files can put local and cloud
     * values in the same columns. props is left joined, so a file without a props row still
     * appears with null content fields.
     */
    private void createCloudMediaView(final SQLiteDatabase db) {
        // Dropping first lets this run against a file where the view already exists; a bare CREATE
        // VIEW would fail there.
        db.execSQL(" DROP VIEW IF EXISTS cloud_medias");
        // media_date_modified takes content_modified_date, else created_date divided by 1000, else
        // 0. For example, a null content_modified_date with created_date 1700000 gives 1700,
        // because SQLite divides integers without a fraction. The bucket subquery joins each edge
        // to its parent node, groups by child_node_id and filters with HAVING on
        // MIN(created_date), so each file joins to at most one bucket row. A file with no parent
        // edge gets null media_bucket_id and media_bucket_name.
        db.execSQL(" CREATE VIEW cloud_medias AS " +
                " SELECT created_date AS cloud_date_added," +
                "modified_date AS cloud_date_modified," +
                "temp_link AS cloud_data," +
                "node_id AS cloud_media_id," +
                "status AS cloud_media_status," +
                "name AS media_name," +
                "content_md5 AS media_hash," +
                "content_size AS media_size," +
                "content_type AS media_mime_type," +
                "content_width AS media_width," +
                "content_height AS media_height," +
                "content_orientation AS media_orientation," +
                "content_duration AS media_duration, " +
                "COALESCE (content_modified_date,(created_date/1000),0)" +
                " AS media_date_modified," +
                "content_hidden AS media_hidden," +
                "content_date_utc AS media_date_taken," +
                "content_rating AS media_rating," +
                "content_somc_type AS media_somc_type," +
                "content_somc_date_taken AS media_somc_date_taken," +
                "content_is_hdr AS media_is_hdr," +
                "BUCKET_ID AS media_bucket_id," +
                "BUCKET_NAME AS media_bucket_name" +
                " FROM nodes" +
                " LEFT OUTER JOIN props USING (node_id)" +
                " LEFT OUTER JOIN ( SELECT node_id AS BUCKET_ID," +
                "name AS BUCKET_NAME," +
                "child_node_id AS BUCKET_ITEM" +
                " FROM nodes" +
                " INNER JOIN edges" +
                " ON node_id=parent_node_id" +
                " GROUP BY child_node_id" +
                " HAVING created_date=" +
                " MIN (created_date)) ON node_id=BUCKET_ITEM" +
                " WHERE kind='FILE'");
    }

    private void createEdgeTable(final SQLiteDatabase db) {
        // The drop makes the rebuild path in onUpgrade and onDowngrade work on a file that already
        // has this table.
        db.execSQL(" DROP TABLE IF EXISTS edges");
        // Each row is a parent-to-child link between two nodes. The composite primary key rejects
        // the same link twice, and deleting either node removes the link through the cascade
        // enabled in onConfigure.
        db.execSQL(" CREATE TABLE edges(" +
                "parent_node_id TEXT  NOT NULL ," +
                "child_node_id TEXT  NOT NULL , " +
                "PRIMARY KEY (parent_node_id,child_node_id) " +
                "FOREIGN KEY (parent_node_id) REFERENCES nodes(node_id) ON DELETE CASCADE  " +
                "FOREIGN KEY (child_node_id) REFERENCES nodes(node_id) ON DELETE CASCADE )");
    }

    private void createLabelTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS labels");
        // A node can carry many labels but each label only once, because the pair (node_id, label)
        // is the key. Rows are removed with their node through the cascade.
        db.execSQL(" CREATE TABLE labels(" +
                "node_id TEXT  NOT NULL ," +
                "label TEXT  NOT NULL , " +
                "PRIMARY KEY (node_id,label) " +
                "FOREIGN KEY (node_id) REFERENCES nodes(node_id) ON DELETE CASCADE )");
        db.execSQL(" CREATE INDEX idx_labels_nid ON nodes (node_id)");
    }

    private void createLocalMediaTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS local_medias");
        // local_media_id is an AUTOINCREMENT key, so SQLite never hands out an id again after its
        // row is deleted. local_id is UNIQUE and NOT NULL, so there is exactly one row per local
        // id, and inserting a repeated local_id fails. The media_* columns match cloud_medias by
        // name, which the CASE columns in media_files depend on.
        db.execSQL(" CREATE TABLE local_medias(" +
                "local_media_id INTEGER  PRIMARY KEY  AUTOINCREMENT ," +
                "local_id INTEGER  UNIQUE  NOT NULL ," +
                "local_data TEXT ,local_storage_id INTEGER ," +
                "local_date_added INTEGER ," +
                "media_date_modified INTEGER ," +
                "media_name TEXT ," +
                "media_hash TEXT ," +
                "media_size INTEGER ," +
                "media_mime_type TEXT ," +
                "media_width INTEGER ," +
                "media_height INTEGER ," +
                "media_orientation INTEGER ," +
                "media_duration INTEGER ," +
                "media_hidden INTEGER ," +
                "media_date_taken INTEGER ," +
                "media_rating INTEGER ," +
                "media_somc_type INTEGER ," +
                "media_somc_date_taken INTEGER ," +
                "media_is_hdr INTEGER ," +
                "media_bucket_id TEXT ," +
                "media_bucket_name TEXT )");
    }

    /**
     * Builds media_files, which pairs local and cloud items through media_status. Each metadata
     * column takes the local value when a local row is present and the cloud value otherwise.
     */
    private void createMediaFilesTable(final SQLiteDatabase db) {
        // Dropped first so onCreate can run again on an existing file.
        db.execSQL(" DROP VIEW IF EXISTS media_files");
        // media_status is set as follows. With no cloud match it is 'local_only'. With no local
        // match it is 'cloud_only' only when cloud_media_status is 'AVAILABLE', and null
        // otherwise. When the hashes are equal it is 'backed_up' if the cloud item is AVAILABLE,
        // and 'not_backed_up' if not. Any other case is 'local_updated', including a null hash on
        // either side, since = on null is not true. For example, local hash h1 paired with an
        // AVAILABLE cloud hash h1 gives backed_up; paired with cloud hash h2 it gives
        // local_updated. The WHERE on media_status drops rows whose status came out null. The
        // first SELECT starts from local_medias and the second from cloud_medias. UNION merges
        // them and removes identical rows, so a pair found from both sides is listed once.
        db.execSQL(
                " CREATE VIEW media_files AS " +
                        " SELECT L.local_media_id AS local_media_id," +
                        "C.cloud_media_id AS cloud_media_id," +
                        "L.local_id AS local_id," +
                        "L.local_data AS local_data," +
                        "L.local_storage_id AS local_storage_id," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_date_modified " +
                        "ELSE C.media_date_modified " +
                        "END media_date_modified," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_name " +
                        "ELSE C.media_name " +
                        "END media_name," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_hash " +
                        "ELSE C.media_hash " +
                        "END media_hash," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_size " +
                        "ELSE C.media_size " +
                        "END media_size," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_mime_type " +
                        "ELSE C.media_mime_type " +
                        "END media_mime_type," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_width " +
                        "ELSE C.media_width " +
                        "END media_width," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_height " +
                        "ELSE C.media_height " +
                        "END media_height," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_orientation " +
                        "ELSE C.media_orientation " +
                        "END media_orientation," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_duration " +
                        "ELSE C.media_duration " +
                        "END media_duration," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_hidden " +
                        "ELSE C.media_hidden " +
                        "END media_hidden," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_date_taken " +
                        "ELSE C.media_date_taken " +
                        "END media_date_taken," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_rating " +
                        "ELSE C.media_rating " +
                        "END media_rating," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_somc_type " +
                        "ELSE C.media_somc_type " +
                        "END media_somc_type," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_somc_date_taken " +
                        "ELSE C.media_somc_date_taken " +
                        "END media_somc_date_taken," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_is_hdr " +
                        "ELSE C.media_is_hdr " +
                        "END media_is_hdr," +
                        " CASE " +
                        " WHEN C.cloud_media_id IS NULL " +
                        " THEN 'local_only' " +
                        "WHEN L.local_media_id IS NULL " +
                        " THEN " +
                        " CASE " +
                        "WHEN C.cloud_media_status='AVAILABLE' THEN 'cloud_only' " +
                        "END " +
                        " WHEN L.media_hash=C.media_hash " +
                        "THEN " +
                        " CASE " +
                        "WHEN C.cloud_media_status='AVAILABLE' " +
                        "THEN 'backed_up' " +
                        "ELSE 'not_backed_up' END " +
                        " ELSE 'local_updated' END media_status" +
                        " FROM local_medias AS L" +
                        " LEFT OUTER JOIN media_status AS S USING (local_media_id)" +
                        " LEFT OUTER JOIN cloud_medias AS C USING (cloud_media_id)" +
                        " WHERE L.local_media_id IS NOT NULL " +
                        " AND media_status IS NOT NULL " +
                        " UNION " +
                        " SELECT L.local_media_id AS local_media_id," +
                        "C.cloud_media_id AS cloud_media_id," +
                        "L.local_id AS local_id," +
                        "L.local_data AS local_data," +
                        "L.local_storage_id AS local_storage_id," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_date_modified " +
                        "ELSE C.media_date_modified " +
                        "END media_date_modified," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_name " +
                        "ELSE C.media_name " +
                        "END media_name," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_hash " +
                        "ELSE C.media_hash " +
                        "END media_hash," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_size " +
                        "ELSE C.media_size " +
                        "END media_size," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_mime_type " +
                        "ELSE C.media_mime_type " +
                        "END media_mime_type," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_width " +
                        "ELSE C.media_width " +
                        "END media_width," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_height " +
                        "ELSE C.media_height " +
                        "END media_height," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_orientation " +
                        "ELSE C.media_orientation " +
                        "END media_orientation," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_duration " +
                        "ELSE C.media_duration " +
                        "END media_duration," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_hidden " +
                        "ELSE C.media_hidden " +
                        "END media_hidden," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_date_taken " +
                        "ELSE C.media_date_taken " +
                        "END media_date_taken," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_rating " +
                        "ELSE C.media_rating " +
                        "END media_rating," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_somc_type " +
                        "ELSE C.media_somc_type " +
                        "END media_somc_type," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_somc_date_taken " +
                        "ELSE C.media_somc_date_taken " +
                        "END media_somc_date_taken," +
                        " CASE " +
                        "WHEN L.local_media_id IS NOT NULL " +
                        " THEN L.media_is_hdr " +
                        "ELSE C.media_is_hdr " +
                        "END media_is_hdr," +
                        " CASE " +
                        " WHEN C.cloud_media_id IS NULL " +
                        " THEN 'local_only' " +
                        "WHEN L.local_media_id IS NULL " +
                        " THEN " +
                        " CASE " +
                        "WHEN C.cloud_media_status='AVAILABLE' THEN 'cloud_only' " +
                        "END " +
                        " WHEN L.media_hash=C.media_hash " +
                        "THEN " +
                        " CASE " +
                        "WHEN C.cloud_media_status='AVAILABLE' " +
                        "THEN 'backed_up' " +
                        "ELSE 'not_backed_up' END " +
                        " ELSE 'local_updated' END media_status" +
                        " FROM cloud_medias AS C" +
                        " LEFT OUTER JOIN media_status AS S USING (cloud_media_id)" +
                        " LEFT OUTER JOIN local_medias AS L USING (local_media_id)" +
                        " WHERE C.cloud_media_id IS NOT NULL " +
                        " AND media_status IS NOT NULL ");
    }

    private void createMediaStatusTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS media_status");
        // Links a local_media_id to a cloud_media_id for media_files and also stores a copy of the
        // media_* columns. The key columns are neither NOT NULL nor INTEGER PRIMARY KEY, so SQLite
        // accepts nulls in them. Rows whose key contains a null never clash with one another.
        db.execSQL(" CREATE TABLE media_status(" +
                "local_media_id TEXT ," +
                "cloud_media_id TEXT ," +
                "local_id INTEGER ," +
                "local_data TEXT ," +
                "local_storage_id INTEGER ," +
                "local_date_added INTEGER ," +
                "media_date_modified INTEGER ," +
                "media_name TEXT ," +
                "media_hash TEXT ," +
                "media_size INTEGER ," +
                "media_mime_type TEXT ," +
                "media_width INTEGER ," +
                "media_height INTEGER ," +
                "media_orientation INTEGER ," +
                "media_duration INTEGER ," +
                "media_hidden INTEGER ," +
                "media_date_taken INTEGER ," +
                "media_rating INTEGER ," +
                "media_somc_type INTEGER ," +
                "media_somc_date_taken INTEGER ," +
                "media_is_hdr INTEGER , " +
                "PRIMARY KEY (local_media_id,cloud_media_id))");
    }

    private void createNodeTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS nodes");
        // One row per cloud node, keyed by its text node_id, which props, labels and edges
        // reference. kind selects the FILE rows for cloud_medias, and name and created_date also
        // serve the bucket lookup for parent nodes.
        db.execSQL(" CREATE TABLE nodes(" +
                "node_id TEXT  PRIMARY KEY  NOT NULL ," +
                "name TEXT ," +
                "description TEXT ," +
                "status TEXT ," +
                "kind TEXT ," +
                "temp_link TEXT ," +
                "is_root INTEGER ," +
                "is_shared INTEGER ," +
                "recursively_trashed INTEGER ," +
                "exclusively_trashed INTEGER ," +
                "version INTEGER ," +
                "created_by TEXT ," +
                "created_date INTEGER ," +
                "modified_date INTEGER )");
        db.execSQL(" CREATE INDEX idx_nodes_nid ON nodes (node_id)");
        // Lets queries filter or sort on modified_date without scanning the whole table.
        db.execSQL(" CREATE INDEX idx_nodes_md ON nodes (modified_date)");
    }

    private void createPrefsTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS prefs");
        // Simple name-to-value store. Because name is the primary key, inserting a name that
        // already exists fails unless the caller uses a replace or ignore conflict mode.
        db.execSQL(" CREATE TABLE prefs(" +
                "name TEXT  PRIMARY KEY  NOT NULL ," +
                "value TEXT )");
        db.execSQL(" CREATE INDEX idx_prefs_name ON prefs (name)");
    }

    private void createPropertyTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS props");
        // node_id alone is the primary key, so a node has at most one props row; its content_*
        // columns become the media_* columns of cloud_medias. The row is deleted with its node
        // through the cascade.
        db.execSQL(" CREATE TABLE props(" +
                "node_id TEXT  NOT NULL ," +
                "content_md5 TEXT ," +
                "content_date TEXT ," +
                "content_date_utc INTEGER ," +
                "content_size INTEGER ," +
                "content_type TEXT ," +
                "content_extension TEXT ," +
                "content_version INTEGER ," +
                "content_width INTEGER ," +
                "content_height INTEGER ," +
                "content_orientation INTEGER ," +
                "content_duration INTEGER ," +
                "content_modified_date INTEGER ," +
                "content_hidden INTEGER ," +
                "content_rating INTEGER ," +
                "content_somc_type INTEGER ," +
                "content_somc_date_taken INTEGER ," +
                "content_is_hdr INTEGER , " +
                "PRIMARY KEY (node_id) " +
                "FOREIGN KEY (node_id) REFERENCES nodes(node_id) ON DELETE CASCADE )");
        db.execSQL(" CREATE INDEX idx_props_nid ON props (node_id)");
        // Lets rows be found by content_md5 without a full scan, for example when matching local
        // hashes against cloud ones.
        db.execSQL(" CREATE INDEX idx_props_hash ON props (content_md5)");
    }

    private void createUploadBlackListTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS upload_black_list");
        // UNIQUE on local_id and on local_medias_id stops the same id from being listed twice.
        // SQLite's UNIQUE still allows any number of rows with null in those columns.
        db.execSQL(" CREATE TABLE upload_black_list(" +
                "local_media_id INTEGER  PRIMARY KEY  AUTOINCREMENT ," +
                "local_id INTEGER  UNIQUE ," +
                "local_medias_id INTEGER  UNIQUE )");
    }

    private void createUploadQueueTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS upload_queue");
        // Declares no primary key, so SQLite tracks rows by their implicit rowid. id is UNIQUE, so
        // each id can be queued only once, while a null id may repeat.
        db.execSQL(" CREATE TABLE upload_queue(" +
                "id INTEGER  UNIQUE ," +
                "size INTEGER ," +
                "auto INTEGER ," +
                "status INTEGER )");
    }

    private void createUploadQuotaTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS quota");
        // id is an AUTOINCREMENT key, so new rows always get a higher id than any row ever stored.
        // last_calculated_time is kept as TEXT, not as an integer like the other times in this
        // schema.
        db.execSQL(" CREATE TABLE quota(" +
                "id INTEGER  PRIMARY KEY  AUTOINCREMENT ," +
                "available_size INTEGER ," +
                "last_calculated_time TEXT ," +
                "uploaded_size INTEGER )");
    }

    private void createUploadStatusTable(final SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS upload_status");
        // status is UNIQUE, so each status string can be stored only once, and a second insert of
        // the same text fails.
        db.execSQL(" CREATE TABLE upload_status(" +
                "_id INTEGER  PRIMARY KEY  AUTOINCREMENT ," +
                "status TEXT  UNIQUE )");
    }

}
