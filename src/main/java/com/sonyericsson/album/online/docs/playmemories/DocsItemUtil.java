package com.sonyericsson.album.online.docs.playmemories;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

import com.sonyericsson.album.online.docs.DocsUtil;
import com.sonyericsson.album.online.docs.IdentityHelper;
import com.sonyericsson.album.online.playmemories.provider.Items;

/**
 * Reads online items from the items tables into document rows and {@link DocsItem}s.
 */
final class DocsItemUtil {

    /** The columns {@link #getDocumentCursor} reads. */
    static final String[] ITEMS_PROJECTION = new String[] {
            Items.withName(Items.Columns._ID),
            Items.Columns.FILE_NAME,
            Items.Columns.TITLE,
            Items.Columns.MIME_TYPE,
            Items.Columns.DATE_MODIFIED,
            Items.Columns.FILE_SIZE
    };

    /** The columns {@link #getDocsItem} reads. */
    static final String[] ITEM_THUMBNAIL_PROJECTION = new String[] {
            Items.withName(Items.Columns._ID),
            Items.Columns.DATA,
            Items.Columns.SCREEN_THUMB_DATA,
            Items.Columns.MS_CONTENT_URI,
            Items.Columns.ORIENTATION,
            Items.Columns.THUMBNAIL_ORIENTATION
    };

    private DocsItemUtil() {
    }

    /**
     * Turns item rows into document rows.
     *
     * @param cursor rows with the {@link #ITEMS_PROJECTION} columns
     * @param projection the document columns asked for, or null for all
     * @param flags the document flags of every row
     * @return one document row per item
     */
    static Cursor getDocumentCursor(Cursor cursor, String[] projection, int flags) {
        MatrixCursor result = new MatrixCursor(DocsUtil.resolveDocumentProjection(projection));
        int idIx = cursor.getColumnIndexOrThrow(Items.Columns._ID);
        int fileNameIx = cursor.getColumnIndexOrThrow(Items.Columns.FILE_NAME);
        int titleIx = cursor.getColumnIndexOrThrow(Items.Columns.TITLE);
        int mimeIx = cursor.getColumnIndexOrThrow(Items.Columns.MIME_TYPE);
        int modifiedIx = cursor.getColumnIndexOrThrow(Items.Columns.DATE_MODIFIED);
        int sizeIx = cursor.getColumnIndexOrThrow(Items.Columns.FILE_SIZE);
        while (cursor.moveToNext()) {
            String name = cursor.getString(fileNameIx);
            if (TextUtils.isEmpty(name)) {
                name = cursor.getString(titleIx);
            }
            MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID,
                    IdentityHelper.getDocIdForType(Type.ITEM, cursor.getString(idIx)));
            row.add(Document.COLUMN_DISPLAY_NAME, name);
            row.add(Document.COLUMN_MIME_TYPE, cursor.getString(mimeIx));
            row.add(Document.COLUMN_LAST_MODIFIED, cursor.getLong(modifiedIx));
            row.add(Document.COLUMN_SIZE, cursor.getLong(sizeIx));
            row.add(Document.COLUMN_FLAGS, flags);
        }
        return result;
    }

    /**
     * @param cursor rows with the {@link #ITEM_THUMBNAIL_PROJECTION} columns
     * @return the item of the first row, or null for no rows
     */
    static DocsItem getDocsItem(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            return null;
        }
        return new DocsItem(
                cursor.getLong(cursor.getColumnIndexOrThrow(Items.Columns._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(Items.Columns.DATA)),
                cursor.getString(cursor.getColumnIndexOrThrow(Items.Columns.SCREEN_THUMB_DATA)),
                cursor.getString(cursor.getColumnIndexOrThrow(Items.Columns.MS_CONTENT_URI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(Items.Columns.ORIENTATION)),
                cursor.getInt(cursor.getColumnIndexOrThrow(Items.Columns.THUMBNAIL_ORIENTATION)));
    }

    /**
     * @param item the item
     * @param orientation the rotation the cached image is kept in
     * @param path the source the cached image comes from
     * @return the key of the cached image
     */
    static String getCacheKey(DocsItem item, int orientation, String path) {
        return "docs_" + item.getId() + "_" + orientation + "_" + path;
    }

    /**
     * @param context the context
     * @param item the item
     * @return true when the media store still holds a local copy of the item
     */
    static boolean isAvailableLocally(Context context, DocsItem item) {
        return !TextUtils.isEmpty(item.getContentUrl())
                && DocsUtil.getMediaStoreUri(context.getContentResolver(), item.getContentUrl())
                        != null;
    }
}
