/*
 * Builds recipient entries in the background from a mixed list of contact URIs and typed email
 * strings. Each non-empty string becomes an entry at once, using the string as both name and
 * address with no photo. The last path segment of each URI is gathered into one IN clause on
 * contact _ID, which is queried once through ContactsAccessor, and every returned row becomes an
 * entry with thumbnail, display name and email. The finished list goes to the listener on
 * onPostExecute.
 */
package com.sonyericsson.album.online.share;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.ContactsAccessor;

import java.util.LinkedList;
import java.util.List;

/**
 * Task class to get contact data from both emails & contact pick selections.
 */
public class GetContactData extends AsyncTaskWrapper<List<?>, Void, List<RecipientsFragment.ContactResultData>> {

    /**
     * Columns are read below by name through getColumnIndex, so their order here does not matter.
     */
    private static final String[] PROJECTION_CONTACT_DISPLAY_INFO = {
            ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA
    };

    private final Context mContext;
    /**
     * May be null, in which case the result is simply dropped.
     */
    private final ContactListener mContactListener;

    /**
     * Constructor
     * @param context the context
     * @param contactListener callback
     */
    public GetContactData(final Context context, final ContactListener contactListener) {
        mContext = context;
        mContactListener = contactListener;
    }

    @Override
    protected List<RecipientsFragment.ContactResultData> doInBackground(final List<?>... params) {
        // Only the first argument is read, and any element that is neither a Uri nor a
        // CharSequence is skipped.
        List<?> addressList = params[0];

        List<RecipientsFragment.ContactResultData> contactDetails
                = new LinkedList<RecipientsFragment.ContactResultData>();

        // Two URIs ending in 7 and 9 build "_ID IN (7,9," here, and the trailing comma is later
        // swapped for ")".
        StringBuilder whereArg = new StringBuilder();
        whereArg.append(ContactsContract.Contacts._ID).append(" IN (");
        final int nbrOfEmails = addressList.size();

        // Cancelling stops collecting early, but whatever was gathered so far is still queried and
        // returned.
        for (int i = 0; i < nbrOfEmails && !isCancelled(); i++) {
            Object item = addressList.get(i);

            if (item instanceof Uri) {
                Uri uri = ((Uri)  addressList.get(i));
                whereArg.append(uri.getLastPathSegment()).append(",");
            } else if (item instanceof CharSequence) {
                String email = ((CharSequence) item).toString();

                // enter the input email as the result
                if (!TextUtils.isEmpty(email)) {
                    // Typed addresses are added during this loop, so they all come before any
                    // entries read from the contacts query.
                    contactDetails.add(new RecipientsFragment.ContactResultData(null, email, email,
                            RecipientsFragment.State.ALREADY_ADDED));
                }
            }
        }

        // A trailing comma means at least one URI was added, so no query runs when the input held
        // only emails or nothing at all.
        if (whereArg.toString().endsWith(",")) {
            whereArg.deleteCharAt(whereArg.length() - 1);
            whereArg.append(")");
            Cursor cursor = null;
            String[] selectionArgs = null;

            try {
                cursor = ContactsAccessor.getContactsData(mContext,
                            PROJECTION_CONTACT_DISPLAY_INFO, whereArg.toString(),
                            selectionArgs, null);

                // An empty or null cursor adds nothing and leaves the typed entries as the whole
                // result.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String profilePicture = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI));

                        // check for null Uri due to it may be corrupted data (unparseable)
                        contactDetails.add(new RecipientsFragment.ContactResultData(
                                profilePicture != null ? Uri.parse(profilePicture) : null,
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
                                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)),
                                RecipientsFragment.State.ALREADY_ADDED
                        ));
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing sits in finally so the cursor is released even if reading a row throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contactDetails;
    }

    @Override
    protected void onPostExecute(final List<RecipientsFragment.ContactResultData> result) {
        if (mContactListener != null) {
            mContactListener.onGetContactDataCompleted(result);
        }
    }
}
