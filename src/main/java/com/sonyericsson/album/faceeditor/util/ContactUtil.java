/*
 * Writes a contact's photo into the Android contacts provider and checks whether a contact already
 * shows one. registerPhoto looks up a raw contact with getRawContactId, JPEG-encodes the bitmap,
 * then either updates the existing photo data row or inserts a new one. Every provider call goes
 * through ProviderAccessor, and each cursor is closed in a finally block.
 */
package com.sonyericsson.album.faceeditor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;

public class ContactUtil {

    /**
     * Only static helpers are offered, so the private constructor blocks instances.
     */
    private ContactUtil() {
    }

    /**
     * Stores the bitmap as the photo of the contact's raw contact, replacing an existing photo row
     * or creating one; it returns silently when nothing can be stored.
     */
    public static void registerPhoto(ContentResolver resolver, long contactId, Bitmap bitmap) {
        long rawContactId;
        rawContactId = getRawContactId(resolver, contactId);

        // With no raw contact (-1) or a null bitmap nothing is written and no query runs.
        if (rawContactId != -1 && bitmap != null) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // Quality 75 JPEG bytes are kept in memory, and the same array is used for both the
            // update and the insert path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, image);

            boolean newPhoto = false;

            Cursor c = null;
            try {
                // StructuredName's RAW_CONTACT_ID, MIMETYPE and DATA15 are the generic data-row
                // column names, so here they address the photo row, not a name row.
                String where = StructuredName.RAW_CONTACT_ID + "=" + rawContactId
                        + " AND " + StructuredName.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE
                        + "'";
                c = ProviderAccessor.query(resolver, ContactsContract.Data.CONTENT_URI,
                        null, where, null, null);

                // The cursor only serves to count matches; a null cursor counts as "no photo yet"
                // and leads to an insert.
                if (c == null || c.getCount() <= 0) {
                    newPhoto = true;
                }

                ContentValues values = new ContentValues();
                values.clear();

                if (!newPhoto) {
                    // Photo update
                    values.put(StructuredName.DATA15, image.toByteArray());
                    // The same where clause is reused, so the image bytes overwrite DATA15 in
                    // every photo row of this raw contact.
                    ProviderAccessor.update(resolver,
                            ContactsContract.Data.CONTENT_URI, values,
                            where, null);
                } else {
                    // Photo new insert
                    values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
                    values.put(StructuredName.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                    values.put(StructuredName.DATA15, image.toByteArray());

                    // The raw contact id and photo MIME type must be set so the new data row
                    // attaches to the right raw contact as a photo.
                    ProviderAccessor.insert(resolver, ContactsContract.Data.CONTENT_URI,
                            values);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Returns true only when the aggregate contact row exists and its PHOTO_ID is above zero; a
     * missing contact gives false.
     */
    public static boolean hasPhotoInContacts(ContentResolver resolver, long contactId) {
        Cursor c = null;
        boolean result = false;
        try {
            String[] projection = new String[] {
                    Contacts.PHOTO_ID
            };
            String where = Contacts._ID + "=" + contactId;
            c = ProviderAccessor.query(resolver, Contacts.CONTENT_URI, projection,
                    where, null, null);
            if (c != null && c.moveToFirst()) {
                long foundId = c.getLong(c.getColumnIndex(Contacts.PHOTO_ID));
                if (foundId > 0) {
                    // Contact already has a photo
                    result = true;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns the id from the first raw contact row of the given contact, or -1 when there is
     * none; no sort order is given, so with several raw contacts the provider's row order decides.
     */
    private static long getRawContactId(ContentResolver resolver, long contactId) {
        long rawContactId = -1;
        Cursor idCursor = null;
        try {
            String[] projection = new String[] {
                RawContacts._ID
            };
            String idWhere = RawContacts.CONTACT_ID + "=" + contactId;
            idCursor = ProviderAccessor.query(resolver, RawContacts.CONTENT_URI,
                    projection, idWhere, null, null);

            if (idCursor != null && idCursor.moveToFirst()) {
                rawContactId = idCursor.getLong(idCursor.getColumnIndex(RawContacts._ID));
            }
        } finally {
            if (idCursor != null) {
                idCursor.close();
            }
        }
        return rawContactId;
    }
}
