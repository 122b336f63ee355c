/*
 * Reads contacts, contact data rows and contact photos through the Contacts provider, and writes a
 * contact's photo. Each public method first throws IllegalArgumentException for a null context. It
 * then checks, through AlbumPermissions, the permission list that AlbumRuntimePermissions returns
 * for a numeric key, and returns null, false or nothing when that check fails, so callers must
 * handle those empty results. Queries go through QueryWrapper, and every cursor opened inside this
 * class is closed in a finally block. Photo writes first map the contact id to a raw contact id,
 * because photo data rows are keyed by raw contact.
 */
package com.sonyericsson.album.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The util interface for accessing contacts.
 * The users need to handle permission to get access to contacts.
 */
public class ContactsAccessor {

    /**
     * JPEG quality, on the 0 to 100 scale, used when compressing a bitmap before it is stored as a
     * contact photo.
     */
    private static final int COMPRESS_QUALITY = 75;

    private ContactsAccessor() {

    }

    /**
     * Queries the contacts table. A non-empty filter switches to the filter URI with the text
     * URI-encoded, so "Ann Lee" becomes one path segment, and the provider matches contacts
     * against it. Without permission the result is null; otherwise the caller owns the returned
     * cursor and must close it.
     */
    public static Cursor getContacts(Context context, String[] projection, String selection, String[] selection_args, String sorting, String filter) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        String[] permissions = AlbumRuntimePermissions.get(context, 5);
        if (!canAccessToContacts(context, permissions)) {
            return null;
        }

        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        if (!TextUtils.isEmpty(filter)) {
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
        }

        return QueryWrapper.query(context.getContentResolver(), uri, projection, selection, selection_args, sorting);
    }

    /**
     * Works like getContacts but against the data table, with permission key 6 instead of 5 and no
     * filter option.
     */
    public static Cursor getContactsData(Context context, String[] projection, String selection, String[] selection_args, String sorting) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        String[] permissions = AlbumRuntimePermissions.get(context, 6);
        if (!canAccessToContacts(context, permissions)) {
            return null;
        }

        Uri uri = ContactsContract.Data.CONTENT_URI;
        return QueryWrapper.query(context.getContentResolver(), uri, projection, selection, selection_args, sorting);
    }

    /**
     * Stores the bitmap as the photo of the contact's first raw contact. It returns silently
     * without permission, for a null photo, or when no raw contact is found.
     */
    public static void registerPhoto(Context context, long contactId, Bitmap photo) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        String[] permissions = AlbumRuntimePermissions.get(context, 5);
        if (!canAccessToContacts(context, permissions)) {
            return;
        }

        if (photo == null) {
            return;
        }

        long rawContactId = getRawContactId(context.getContentResolver(), contactId);
        // -1 is the value getRawContactId returns when no raw contact matches.
        if (rawContactId == -1) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, baos);

        ContentValues values = new ContentValues();
        values.clear();
        Cursor cursor = null;
        try {
            // Matching both the raw contact id and the photo MIME type picks out only the photo
            // row, not the contact's other data rows.
            String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
            cursor = QueryWrapper.query(context.getContentResolver(), ContactsContract.Data.CONTENT_URI, null, where, null, null);
            // When the cursor is null or has no rows, no photo row exists yet. The insert branch
            // must then also set the raw contact id and MIME type, which the update branch keeps
            // from the existing row.
            if (cursor != null && cursor.getCount() > 0) {
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray());
                context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where, null);
            } else {
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray());
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Opens a stream on the contact's photo. It returns null without permission or when the
     * contact has no photo, and the caller must close a returned stream.
     */
    public static InputStream retrievePhoto(Context context, int contactId) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        String[] permissions = AlbumRuntimePermissions.get(context, 5);
        if (!canAccessToContacts(context, permissions)) {
            return null;
        }

        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream stream = null;
        if (uri != null) {
            stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
        }

        return stream;
    }

    public static boolean hasPhotoInContacts(Context context, long contactId) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        String[] permissions = AlbumRuntimePermissions.get(context, 5);
        if (!canAccessToContacts(context, permissions)) {
            return false;
        }

        Cursor contactCursor = null;
        boolean hasPhoto = false;
        try {
            String[] projection = new String[] {ContactsContract.Contacts.PHOTO_ID};
            String selection = ContactsContract.Contacts._ID + "=" + contactId;

            contactCursor = QueryWrapper.query(context.getContentResolver(), ContactsContract.Contacts.CONTENT_URI, projection, selection, null, null);
            if (contactCursor != null && contactCursor.moveToFirst()) {
                // A PHOTO_ID above 0 counts as having a photo. A missing contact or a null cursor
                // leaves the result false.
                hasPhoto = (contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)) > 0);
            }
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }

        return hasPhoto;
    }

    /**
     * Returns the id of the first raw contact in cursor order for the contact, or -1 when the
     * query returns null or no rows. When there are several raw contacts, the others are ignored.
     */
    private static long getRawContactId(ContentResolver contentResolver, long contactId) {
        Cursor rawContactCursor = null;
        try {
            String[] cols = new String[] {ContactsContract.RawContacts._ID};
            String where = ContactsContract.RawContacts.CONTACT_ID + "=" + contactId;

            rawContactCursor = QueryWrapper.query(contentResolver, ContactsContract.RawContacts.CONTENT_URI, cols, where, null, null);
            if (rawContactCursor != null && rawContactCursor.moveToFirst()) {
                int idColumnIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID);
                return rawContactCursor.getLong(idColumnIndex);
            }
        } finally {
            if (rawContactCursor != null) {
                rawContactCursor.close();
            }
        }

        return -1;
    }

    /**
     * Common permission check called by every public method before it touches the provider.
     */
    private static boolean canAccessToContacts(Context context, String[] permissions) {
        return AlbumPermissions.arePermissionsGranted(context, permissions);
    }
}
