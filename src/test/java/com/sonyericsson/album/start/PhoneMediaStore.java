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
 * segment; deleting a row deletes its file. Columns the app names are added on first use. A row is
 * made from the file as the phone's scanner reads it (kind, size, pixel size, EXIF date, orientation
 * and place, bucket).
 */
public class PhoneMediaStore extends ContentProvider {

    /** Columns a phone's table has from the start, with their types (the viewer names some only in selections). */
    private static final String[] COLUMNS = {"_data TEXT", "volume_name TEXT", "mime_type TEXT",
        "media_type INTEGER", "_display_name TEXT", "title TEXT", "_size INTEGER", "width INTEGER",
        "height INTEGER", "date_added INTEGER", "date_modified INTEGER", "datetaken INTEGER",
        "orientation INTEGER", "latitude REAL", "longitude REAL", "duration INTEGER",
        "bucket_id INTEGER", "bucket_display_name TEXT", "is_drm INTEGER", "isprivate INTEGER",
        "is_favorite INTEGER"};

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

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        String id = "_id = " + Long.parseLong(uri.getLastPathSegment());
        return selection == null ? id : id + " AND (" + selection + ")";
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
        String kind = null;
        if (uri.getPathSegments().contains("images")) {
            kind = "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (uri.getPathSegments().contains("video")) {
            kind = "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        if (kind != null) {
            selection = selection == null ? kind : kind + " AND (" + selection + ")";
        }
        return mDb.query("files", projection, where(uri, selection), selectionArgs, groupBy,
                having, sortOrder, limit);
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

    /** Opens an item's file, as the phone's media store does for readers and writers. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ensureColumns(values.keySet());
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
                mDb.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> paths = new ArrayList<String>();
        try (Cursor c = mDb.query("files", new String[] {"_data"}, where(uri, selection),
                selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        int count = mDb.delete("files", where(uri, selection), selectionArgs);
        for (String path : paths) {
            if (path != null) {
                new File(path).delete();
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureColumns(values.keySet());
        return mDb.update("files", values, where(uri, selection), selectionArgs);
    }

    /**
     * The phone's media scanner (Robolectric's own only records the paths): a scanned file gets
     * its row made again from the file (a new row if it had none), a file that is gone loses its
     * row; each path is reported with its row's uri, or null when it has none.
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
                    uri = resolver.insert(files, rowFor(path));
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
