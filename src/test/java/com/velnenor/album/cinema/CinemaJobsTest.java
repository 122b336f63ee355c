package com.velnenor.album.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import androidx.test.core.app.ApplicationProvider;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.service.MarkInMigrationService;
import com.velnenor.album.cinema.service.MarkInMigrationServiceClient;
import com.velnenor.album.cinema.ui.projectlist.ProjectListActivity;
import com.velnenor.album.cinema.ui.projectlist.ProjectListDataRepository;
import com.velnenor.album.cinema.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Jobs of the movie maker: projects listed from the media store, the list screen, and the
 * migration service's binding rule.
 */
@RunWith(RobolectricTestRunner.class)
public class CinemaJobsTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaFilesProvider.class).create(info);
    }

    @Test
    public void projectListScreenOpensWithItsGrid() {
        ActivityController<ProjectListActivity> controller =
                Robolectric.buildActivity(ProjectListActivity.class).setup();
        ProjectListActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        RecyclerView list = activity.findViewById(android.R.id.list);
        assertNotNull(list);
        assertNotNull(list.getLayoutManager());
        controller.pause().stop().destroy();
    }

    @Test
    public void optCursorOverNoQueryIsEmptyAndGivesDefaults() {
        // A provider that is missing gives a null cursor; the wrapper must still be usable.
        OptCursor cursor = new OptCursor(null);
        assertEquals(0, cursor.getCount());
        assertFalse(cursor.moveToFirst());
        assertFalse(cursor.hasNext());
        cursor.close();
    }

    @Test
    public void migrationServiceBindsOnlyForTheMigrationAction() {
        MarkInMigrationService service =
                Robolectric.buildService(MarkInMigrationService.class).create().get();
        Intent migrate = new Intent(MarkInMigrationServiceClient.ACTION_MIGRATE_MARK_IN);
        IBinder binder = service.onBind(migrate);
        assertNotNull(binder);
        assertNull(service.onBind(new Intent("some.other.ACTION")));
        service.onDestroy();
    }

    private void addFile(File file, String mimeType, long dateTaken) throws IOException {
        if (mimeType != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {0, 0, 0, 24});
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
        values.put("parent", file.getParentFile().getAbsolutePath().hashCode());
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mimeType == null ? 0
                : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken / 1000);
        mApp.getContentResolver().insert(
                MediaStore.Files.getContentUri("external"), values);
    }

    /**
     * The phone's media store files table, as far as these queries read it.
     */
    public static class MediaFilesProvider extends ContentProvider {

        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                    + "parent INTEGER, mime_type TEXT, media_type INTEGER, orientation INTEGER "
                    + "DEFAULT 0, datetaken INTEGER, date_modified INTEGER, is_favorite INTEGER "
                    + "DEFAULT 0, duration INTEGER, width INTEGER, height INTEGER, "
                    + "_display_name TEXT, title TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("files");
            return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(mDb.insert("files", null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return mDb.delete("files", selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            return mDb.update("files", values, selection, selectionArgs);
        }
    }
}
