// Stand-in for the renderer table of the phone's DLNA service (com.velnenor.dlna, a system app that no
// registry serves): content://com.velnenor.dlna.provider.dmr/dmr_devices lists the DLNA renderers
// (DMRs) found on the network. On the phone the DLNA service fills it from network discovery; here
// the rows are kept in an in-memory SQLite table that a test (or whoever plays the network) fills
// through the ContentResolver, and every change is notified like a renderer coming or going.
package com.velnenor.dlna.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The DLNA service's table of renderers found on the network.
 */
public class DmrDevicesProvider extends ContentProvider {

    /** The authority of the renderer table. */
    public static final String AUTHORITY = "com.velnenor.dlna.provider.dmr";

    /** The renderer table. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dmr_devices");

    private static final String TABLE = "dmr_devices";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // No file name: the table lives as long as the service does, as a discovery list would.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " device_id TEXT UNIQUE NOT NULL, device_name TEXT, uri_icon TEXT,"
                        + " device_capabilities INTEGER NOT NULL DEFAULT -1,"
                        + " IsVolumeControlSupported INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.dlna.dmr_device";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A renderer found again (same device_id) replaces its earlier row.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        notifyChange();
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
