/*
 * Serves files as read-only content URIs whose path is the file's absolute path, so getUriForFile
 * and getFileForUri convert between the two. query answers with a single row holding the file's
 * name and size, and getType guesses the MIME type from the file extension. openFile hands out a
 * read-only descriptor. Insert, delete and update throw.
 */
package com.sonyericsson.album.common.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Read-only content provider that hands files of the album to other applications as content
 * URIs (a file URI cannot be shared from Android N on). The URI path is the file's absolute path.
 */
public class SimpleFileProvider extends ContentProvider {

    /**
     * The authority of this provider.
     */
    public static final String AUTHORITY = "com.sonyericsson.album.simplefileprovider";

    /**
     * Columns used when query gets a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };

    /**
     * Gets the content URI of a file.
     *
     * @param file the file.
     * @return the content URI that this provider serves the file under.
     */
    public static Uri getUriForFile(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(file.getAbsolutePath()).build();
    }

    private static File getFileForUri(Uri uri) {
        String path = uri.getPath();
        // A URI without a path yields null, which each caller treats as "no file".
        return path == null ? null : new File(path);
    }

    @Override
    public boolean onCreate() {
        // There is no state to set up; returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = getFileForUri(uri);
        if (file == null) {
            return null;
        }
        // Selection, arguments and sort order are ignored; any requested column other than name
        // and size is left null in the row.
        String[] columns = projection != null ? projection : DEFAULT_PROJECTION;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = getFileForUri(uri);
        if (file != null) {
            String name = file.getName();
            // The last dot is used, so "clip.tar.gz" is looked up as "gz"; lowercasing with
            // Locale.ROOT lets "IMG.JPG" match "jpg" under any default locale.
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                String type = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
                if (type != null) {
                    return type;
                }
            }
        }
        // Used when the name has no extension or the extension is unknown.
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode counts as reading; "w", "rw" or even "rt" are refused.
        if (mode != null && !"r".equals(mode)) {
            throw new FileNotFoundException("Only reading is supported: " + uri);
        }
        File file = getFileForUri(uri);
        // Directories and missing paths fail here rather than in ParcelFileDescriptor.open.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
