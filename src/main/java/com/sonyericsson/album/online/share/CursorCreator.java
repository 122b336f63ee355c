/*
 * Turns one UriInformation into a single-row MatrixCursor whose columns follow the caller's
 * projection, so a share query answers with just the columns it asked for. Each requested column
 * name is matched against a fixed set of known names and filled from the matching getter, and a
 * name it does not know gets a null cell.
 */
package com.sonyericsson.album.online.share;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/**
 * Component responsible for mapping a UriInformation object over to a Cursor.
 */
public class CursorCreator {

    /**
     * Default column set used when the caller gives no projection; its order becomes the cursor's
     * column order.
     */
    private static final String[] PROJECTION = {
            BaseColumns._ID,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            OpenableColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.HEIGHT,
            AlbumOnlineContract.Columns.MIME_TYPE,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Images.ImageColumns.ORIENTATION,
            OpenableColumns.SIZE,
            MediaStore.MediaColumns.WIDTH
    };

    private CursorCreator() {
        // Intentionally private constructor
    }

    /**
     * Creates a Cursor object with the data supplied in the projection.
     *
     * @param information The data to map.
     * @param projection The projection to use when creating a cursor.
     * @return A cursor object with the data.
     */
    public static Cursor createCursor(UriInformation information, String[] projection) {
        // Both a null and an empty projection fall back to the default, so the cursor always has
        // the ten default columns or the requested ones.
        if (projection == null || projection.length == 0) {
            projection = PROJECTION;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        // Exactly one row is built, and cells are added in projection order, which is how
        // MatrixCursor lines each value up with its column.
        MatrixCursor.RowBuilder builder = cursor.newRow();
        for (String columnName : projection) {
            if (AlbumOnlineContract.Columns.MIME_TYPE.equals(columnName)) {
                builder.add(information.getMimeType());
            } else if (OpenableColumns.DISPLAY_NAME.equals(columnName)) {
                builder.add(information.getDisplayName());
            } else if (OpenableColumns.SIZE.equals(columnName)) {
                builder.add(information.getSize());
            } else if (BaseColumns._ID.equals(columnName)) {
                builder.add(information.getImageId());
            } else if (MediaStore.Images.ImageColumns.DATE_TAKEN.equals(columnName)) {
                builder.add(information.getDateTaken());
            } else if (MediaStore.MediaColumns.WIDTH.equals(columnName)) {
                builder.add(information.getWidth());
            } else if (MediaStore.MediaColumns.HEIGHT.equals(columnName)) {
                builder.add(information.getHeight());
            } else if (MediaStore.Images.ImageColumns.LATITUDE.equals(columnName)) {
                builder.add(information.getLatitude());
            } else if (MediaStore.Images.ImageColumns.LONGITUDE.equals(columnName)) {
                builder.add(information.getLongitude());
            } else if (MediaStore.Images.ImageColumns.ORIENTATION.equals(columnName)) {
                builder.add(information.getOrientation());
            } else {
                // An unknown name, such as a request for "title", still gets a null cell so the
                // row keeps one value per column; a name repeated in the projection gets the same
                // value twice.
                builder.add(null);
            }
        }
        return cursor;
    }
}
