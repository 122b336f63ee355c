package com.sonyericsson.album.online.docs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.MediaStore;

/**
 * Helpers shared by the document generators.
 */
public final class DocsUtil {

    private static final String[] DEFAULT_ROOT_PROJECTION = new String[] {
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_TITLE,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_MIME_TYPES, Root.COLUMN_SUMMARY,
            Root.COLUMN_AVAILABLE_BYTES
    };

    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
            Document.COLUMN_SUMMARY
    };

    private DocsUtil() {
    }

    /**
     * @param projection the columns asked for, or null
     * @return the projection, or all root columns for null
     */
    public static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    /**
     * @param projection the columns asked for, or null
     * @return the projection, or all document columns for null
     */
    public static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    /**
     * @param orientation the rotation of an image in degrees
     * @return the extras telling the caller to rotate a thumbnail by that much
     */
    public static Bundle getOrientationExtra(int orientation) {
        Bundle extras = new Bundle();
        extras.putInt(DocumentsContract.EXTRA_ORIENTATION, orientation);
        return extras;
    }

    /**
     * Resolves the media store copy of an item.
     *
     * @param resolver the content resolver
     * @param contentUrl the media store uri of the local copy, as text
     * @return the uri when the media store still holds that item, otherwise null
     */
    public static Uri getMediaStoreUri(ContentResolver resolver, String contentUrl) {
        Uri uri = Uri.parse(contentUrl);
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] {MediaStore.MediaColumns._ID}, null, null,
                    null);
            return cursor != null && cursor.moveToFirst() ? uri : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
