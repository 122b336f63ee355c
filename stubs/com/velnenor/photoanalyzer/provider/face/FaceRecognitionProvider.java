// Stand-in for the face store provider of the phone's photo analyzer (com.velnenor.photoanalyzer,
// a system app that no registry serves). It keeps the analyzer's tables (faces, clusters, image
// status, settings) in a SQLite database on this machine, so the face editor reads and writes real
// rows; the analysis that fills them on the phone is not part of it.
package com.velnenor.photoanalyzer.provider.face;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.velnenor.photoanalyzer.provider.setting.SettingStore;

/**
 * Provider of {@link FaceRecognitionStore} and {@link SettingStore}.
 */
public class FaceRecognitionProvider extends ContentProvider {

    private static final String DATABASE_NAME = "photoanalyzer_face.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FACE_METADATA = "face_metadata";
    private static final String TABLE_CLUSTERING = "clustering";
    private static final String TABLE_METADATA_STATUS = "metadata_status";
    private static final String TABLE_SETTING = "setting";
    private static final String VIEW_FACE_META_CLUSTERING = "face_meta_clustering";

    /** Image status of an analysed image. */
    private static final int STATUS_ANALYZED = 2;

    private static final int FACE_METADATA = 1;
    private static final int FACE_METADATA_ALL = 2;
    private static final int CLUSTERING = 3;
    private static final int METADATA_STATUS = 4;
    private static final int METADATA_STATUS_SPECIFIED = 5;
    private static final int FACE_META_CLUSTERING = 6;
    private static final int SETTING = 7;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String face = FaceRecognitionStore.AUTHORITY;
        sMatcher.addURI(face, "images/face_metadata", FACE_METADATA);
        sMatcher.addURI(face, "images/face_metadata/all", FACE_METADATA_ALL);
        sMatcher.addURI(face, "images/clustering", CLUSTERING);
        sMatcher.addURI(face, "images/metadata_status", METADATA_STATUS);
        sMatcher.addURI(face, "images/metadata_status/specified", METADATA_STATUS_SPECIFIED);
        sMatcher.addURI(face, "images/face_meta_clustering", FACE_META_CLUSTERING);
        sMatcher.addURI(SettingStore.AUTHORITY, "setting", SETTING);
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(getTable(uri));
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.velnenor.photoanalyzer." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (sMatcher.match(uri) == METADATA_STATUS_SPECIFIED) {
            // An image named by hand counts as analysed.
            row.put("status", STATUS_ANALYZED);
        }
        long id = mHelper.getWritableDatabase().insertWithOnConflict(getWritableTable(uri), null,
                row, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(getWritableTable(uri), values, selection,
                selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(getWritableTable(uri), selection,
                selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String getTable(Uri uri) {
        switch (sMatcher.match(uri)) {
            case FACE_METADATA:
            case FACE_METADATA_ALL:
                return TABLE_FACE_METADATA;
            case CLUSTERING:
                return TABLE_CLUSTERING;
            case METADATA_STATUS:
            case METADATA_STATUS_SPECIFIED:
                return TABLE_METADATA_STATUS;
            case FACE_META_CLUSTERING:
                return VIEW_FACE_META_CLUSTERING;
            case SETTING:
                return TABLE_SETTING;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static String getWritableTable(Uri uri) {
        if (sMatcher.match(uri) == FACE_META_CLUSTERING) {
            throw new IllegalArgumentException("Read-only uri " + uri);
        }
        return getTable(uri);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_FACE_METADATA + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER NOT NULL, "
                    + "pos_x INTEGER, pos_y INTEGER, width INTEGER, height INTEGER, "
                    + "clustering_id INTEGER NOT NULL DEFAULT 0, face_thumbnail_data TEXT, "
                    + "is_identified INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_CLUSTERING + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, clustering_id INTEGER UNIQUE, "
                    + "face_name TEXT, face_phonetic_name TEXT, contact_id INTEGER, "
                    + "photo_id INTEGER, face_thumbnail_data TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_METADATA_STATUS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER UNIQUE, "
                    + "status INTEGER NOT NULL DEFAULT 0, _data TEXT, "
                    + "orientation INTEGER NOT NULL DEFAULT 0, datetaken INTEGER, "
                    + "date_modified INTEGER, mime_type TEXT, width INTEGER, height INTEGER, "
                    + "is_drm INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_SETTING + " ("
                    + "_id INTEGER PRIMARY KEY, photo_analysis_enable INTEGER NOT NULL DEFAULT 1, "
                    + "photo_analysis_first_time INTEGER NOT NULL DEFAULT 1)");
            db.execSQL("INSERT INTO " + TABLE_SETTING + " (_id) VALUES (1)");
            // Image columns come from the image; the face's own box stays in face_metadata.
            db.execSQL("CREATE VIEW " + VIEW_FACE_META_CLUSTERING + " AS SELECT "
                    + "f._id AS _id, f.image_id AS image_id, f.clustering_id AS clustering_id, "
                    + "f.is_identified AS is_identified, f.face_thumbnail_data AS "
                    + "face_thumbnail_data, c.face_name AS face_name, "
                    + "c.face_phonetic_name AS face_phonetic_name, m._data AS _data, "
                    + "m.mime_type AS mime_type, m.orientation AS orientation, "
                    + "m.date_modified AS date_modified, m.datetaken AS datetaken, "
                    + "m.width AS width, m.height AS height "
                    + "FROM " + TABLE_FACE_METADATA + " f "
                    + "LEFT JOIN " + TABLE_CLUSTERING + " c ON f.clustering_id = c.clustering_id "
                    + "LEFT JOIN " + TABLE_METADATA_STATUS + " m ON f.image_id = m.image_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version exists.
        }
    }
}
