package com.sonyericsson.album.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.util.StoragePaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The phone's media store, shared by the start driver and the tests: one files table behind every
 * media uri; an images or video uri answers only its kind, an item uri names its row by the last
 * segment, and the selection is put in parentheses after them; deleting a row deletes its file; only
 * an item's file can be opened. Columns the app names are added on first use. A row is made from the
 * file as the phone's scanner reads it (kind, size, pixel size, EXIF date, orientation and place,
 * bucket), which skips folders that hold a .nomedia file; the store fills its folder (relative_path)
 * and the row of that folder (parent). Each inserted, changed or deleted row is told to the
 * observers of its files uri and of its images or video uri.
 */
public class PhoneMediaStore extends ContentProvider {

    /** Columns a phone's table has from the start, with their types (the viewer names some only in selections). */
    private static final String[] COLUMNS = {"_data TEXT", "volume_name TEXT", "mime_type TEXT",
        "media_type INTEGER", "_display_name TEXT", "title TEXT", "_size INTEGER", "width INTEGER",
        "height INTEGER", "date_added INTEGER", "date_modified INTEGER", "datetaken INTEGER",
        "orientation INTEGER", "latitude REAL", "longitude REAL", "duration INTEGER",
        "bucket_id INTEGER", "bucket_display_name TEXT", "is_drm INTEGER", "isprivate INTEGER",
        "is_favorite INTEGER", "relative_path TEXT", "parent INTEGER"};

    private SQLiteDatabase mDb;
    private final Set<String> mColumns = new HashSet<String>();

    /**
     * Installs the media store and the storage under it as on a phone: the storage permissions
     * granted, the primary volume mounted ({@link PhoneStorageManager#mount}) at the root the app
     * takes once per process.
     */
    public static void install() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhoneStorageManager.mount(new File(StoragePaths.getInstance(context).getSdCardPath()));
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(PhoneMediaStore.class).create(info);
        // The launcher (StartupActivity) checks the media store's columns before any screen runs.
        SomcMediaStoreWrapper.init(context);
    }

    /** Whether the phone's scanner skips the file: a folder on its path holds a .nomedia file. */
    public static boolean isHidden(File file) {
        for (File folder = file.getParentFile(); folder != null; folder = folder.getParentFile()) {
            if (new File(folder, ".nomedia").exists()) {
                return true;
            }
        }
        return false;
    }

    /** Adds the file's row to the media store and returns its uri. */
    public static Uri add(File file) {
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Files.getContentUri("external"), rowFor(file.getAbsolutePath()));
    }

    /**
     * The row of a file as the phone's scanner makes it.
     *
     * @param path the file's absolute path
     * @return its columns
     */
    public static ContentValues rowFor(String path) {
        File file = new File(path);
        String mime = mimeType(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mime == null
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_NONE : mime.startsWith("video/")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY);
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                String.valueOf(file.getParent().toLowerCase().hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                file.getParentFile().getName());
        values.put("is_favorite", 0);
        values.put("isprivate", 0);
        if (mime != null && mime.startsWith("image/")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            values.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
            values.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
            values.put(MediaStore.MediaColumns.ORIENTATION, 0);
        }
        if ("image/jpeg".equals(mime)) {
            readExif(path, values);
        } else if ("video/mp4".equals(mime)) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                readMp4Boxes(in, 0, in.length(), values);
            } catch (IOException e) {
                // As the scanner: a clip it can't read has no length or size.
            }
        }
        return values;
    }

    /** Reads a clip's length (movie header) and picture size (first track header with one). */
    private static void readMp4Boxes(RandomAccessFile in, long start, long end, ContentValues values)
            throws IOException {
        for (long at = start; at + 8 <= end;) {
            in.seek(at);
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, StandardCharsets.US_ASCII);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - at;
            }
            if (size < header) {
                return;
            }
            if (name.equals("moov") || name.equals("trak")) {
                readMp4Boxes(in, at + header, at + size, values);
            } else if (name.equals("mvhd")) {
                boolean wide = in.readInt() >>> 24 == 1;
                in.skipBytes(wide ? 16 : 8);
                long scale = in.readInt() & 0xffffffffL;
                long duration = wide ? in.readLong() : in.readInt() & 0xffffffffL;
                if (scale > 0) {
                    values.put(MediaStore.Video.VideoColumns.DURATION, duration * 1000 / scale);
                }
            } else if (name.equals("tkhd") && !values.containsKey(MediaStore.MediaColumns.WIDTH)) {
                boolean wide = in.readInt() >>> 24 == 1;
                // Dates, track id and length, then layer, volume and matrix.
                in.skipBytes((wide ? 32 : 20) + 52);
                int width = in.readInt() >> 16;
                int height = in.readInt() >> 16;
                if (width > 0 && height > 0) {
                    values.put(MediaStore.MediaColumns.WIDTH, width);
                    values.put(MediaStore.MediaColumns.HEIGHT, height);
                }
            }
            at += size;
        }
    }

    /** Reads the EXIF date taken (phone's time zone), orientation and place into the row. */
    private static void readExif(String path, ContentValues values) {
        try {
            ExifInterface exif = new ExifInterface(path);
            String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (taken != null) {
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
                        new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(taken).getTime());
            }
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            values.put(MediaStore.MediaColumns.ORIENTATION,
                    orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            float[] place = new float[2];
            if (exif.getLatLong(place)) {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, place[0]);
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, place[1]);
            }
        } catch (IOException | ParseException e) {
            // As the scanner: a file without readable EXIF keeps the file's dates.
        }
    }

    /** The mime type the scanner gives a file by its name's extension; null for other files. */
    private static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return "image/" + extension;
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TextUtils.join(", ", COLUMNS) + ")");
        mColumns.add("_id");
        for (String column : COLUMNS) {
            mColumns.add(column.split(" ")[0]);
        }
        return true;
    }

    /** Adds the named columns; queries run on several threads at once. */
    private synchronized void ensureColumns(Iterable<String> names) {
        for (String name : names) {
            if (name.matches("[A-Za-z_][A-Za-z0-9_]*") && mColumns.add(name)) {
                mDb.execSQL("ALTER TABLE files ADD COLUMN " + name);
            }
        }
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    /**
     * The WHERE clause as the phone's provider builds it: an images or video uri's kind, an item
     * uri's row and the selection, each in parentheses (selections that close it early to add a
     * GROUP BY rely on that).
     */
    private static String where(Uri uri, String selection) {
        List<String> clauses = new ArrayList<String>();
        if (uri.getPathSegments().contains("images")) {
            clauses.add("media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if (uri.getPathSegments().contains("video")) {
            clauses.add("media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        }
        if (isItem(uri)) {
            clauses.add("_id = " + Long.parseLong(uri.getLastPathSegment()));
        }
        if (!TextUtils.isEmpty(selection)) {
            clauses.add(selection);
        }
        return clauses.isEmpty() ? null : "(" + TextUtils.join(") AND (", clauses) + ")";
    }

    /** The ids and kinds of the rows a change touches, with their files. */
    private List<Object[]> rows(Uri uri, String selection, String[] selectionArgs) {
        List<Object[]> rows = new ArrayList<Object[]>();
        try (Cursor c = mDb.query("files", new String[] {"_id", "media_type", "_data"},
                where(uri, selection), selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(new Object[] {c.getLong(0), c.isNull(1) ? null : c.getInt(1), c.getString(2)});
            }
        }
        return rows;
    }

    /** Tells the observers of the row's files uri and of its images or video uri, as the phone's store does. */
    private void notifyChange(long id, Integer mediaType) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id), null);
        if (mediaType != null && mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            resolver.notifyChange(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null);
        } else if (mediaType != null && mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            resolver.notifyChange(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null);
        }
    }

    /**
     * Fills what the phone's store takes from a row's path: its folder under the storage
     * (relative_path, "DCIM/Camera/") and the row of that folder (parent), made with the rows of
     * the folders above it when it has none; a file in the storage's root has parent 0.
     */
    private synchronized void placeInFolder(ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        if (path == null || !path.startsWith(root)) {
            return;
        }
        File folder = new File(path).getParentFile();
        values.put("relative_path", (folder.getAbsolutePath() + "/").substring(root.length()));
        long parent = 0;
        if (!(folder.getAbsolutePath() + "/").equals(root)) {
            try (Cursor c = mDb.query("files", new String[] {"_id"}, "_data = ?",
                    new String[] {folder.getAbsolutePath()}, null, null, null)) {
                parent = c.moveToFirst() ? c.getLong(0) : -1;
            }
        }
        if (parent == -1) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, folder.getAbsolutePath());
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, folder.getName());
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
            row.put(MediaStore.MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY);
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, folder.lastModified() / 1000);
            placeInFolder(row);
            parent = mDb.insert("files", null, row);
        }
        values.put("parent", parent);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    /** Answers a query with its SQL arguments, as the phone's media store does. */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        Bundle sql = args == null ? Bundle.EMPTY : args;
        return query(uri, projection, sql.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                sql.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                sql.getString(ContentResolver.QUERY_ARG_SQL_GROUP_BY),
                sql.getString(ContentResolver.QUERY_ARG_SQL_HAVING),
                sql.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                sql.getString(ContentResolver.QUERY_ARG_SQL_LIMIT));
    }

    /** Queries the files table: an images or video uri only its kind, an item uri its row. */
    protected Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder,
            String limit) {
        if (projection != null) {
            ensureColumns(Arrays.asList(projection));
        }
        Cursor cursor = mDb.query("files", projection, where(uri, selection), selectionArgs, groupBy,
                having, sortOrder, limit);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** An item's mime type; a list of items answers as photos. */
    @Override
    public String getType(Uri uri) {
        if (isItem(uri)) {
            try (Cursor c = mDb.query("files", new String[] {"mime_type"}, where(uri, null), null,
                    null, null, null)) {
                if (c.moveToFirst() && c.getString(0) != null) {
                    return c.getString(0);
                }
            }
        }
        return "image/jpeg";
    }

    /** Opens an item's file, as the phone's media store does for readers and writers; a list uri has none. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = mDb.query("files", new String[] {"_data"}, where(uri, null), null, null, null, null)) {
            if (!isItem(uri) || !c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        ContentValues values = new ContentValues(given);
        ensureColumns(values.keySet());
        placeInFolder(values);
        long id = mDb.insert("files", null, values);
        notifyChange(id, values.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE));
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Object[]> rows = rows(uri, selection, selectionArgs);
        int count = mDb.delete("files", where(uri, selection), selectionArgs);
        for (Object[] row : rows) {
            if (row[2] != null) {
                new File((String) row[2]).delete();
            }
            notifyChange((Long) row[0], (Integer) row[1]);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues given, String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues(given);
        ensureColumns(values.keySet());
        placeInFolder(values);
        List<Object[]> rows = rows(uri, selection, selectionArgs);
        int count = mDb.update("files", values, where(uri, selection), selectionArgs);
        for (Object[] row : rows) {
            Integer mediaType = values.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);
            notifyChange((Long) row[0], mediaType != null ? mediaType : (Integer) row[1]);
        }
        return count;
    }

    /**
     * The phone's media scanner (Robolectric's own only records the paths): a scanned file gets
     * its row made again from the file (a new row if it had none and no folder on its path holds a
     * .nomedia file), a file that is gone loses its row; each path is reported with its row's uri, or
     * null when it has none.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            ContentResolver resolver = context.getContentResolver();
            Uri files = MediaStore.Files.getContentUri("external");
            for (String path : paths) {
                Uri uri = null;
                try (Cursor c = resolver.query(files, new String[] {"_id"},
                        MediaStore.MediaColumns.DATA + " = ?", new String[] {path}, null)) {
                    if (c != null && c.moveToFirst()) {
                        uri = ContentUris.withAppendedId(files, c.getLong(0));
                    }
                }
                if (!new File(path).exists()) {
                    if (uri != null) {
                        resolver.delete(uri, null, null);
                    }
                    uri = null;
                } else if (uri == null) {
                    uri = isHidden(new File(path)) ? null : resolver.insert(files, rowFor(path));
                } else {
                    ContentValues values = rowFor(path);
                    // The user's marks on the row stay.
                    values.remove("is_favorite");
                    values.remove("isprivate");
                    resolver.update(uri, values, null, null);
                }
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }
}
