/*
 * Exposes a SQLite database through Android's ContentProvider interface, where MatchMaker turns
 * each incoming Uri into a match code, and that code picks the table, the extra WHERE clauses and
 * any joins. Updates and deletes on Uris that carry an id add that id to the caller's selection
 * before WriterHelper runs the write. Successful writes notify observers of the Uri unless its
 * suppress_notification query parameter equals "1". mDbHelper is created in onCreate and nulled in
 * shutdown, so every other call is valid only between those two. applyBatch runs all of its
 * operations inside one database transaction.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.BaseColumns;

import com.sonyericsson.album.cancel.CancellationSignalWrapper;
import com.sonyericsson.album.common.Config;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.provider.WriterHelper;
import com.sonyericsson.album.util.CancellationUtil;
import com.sonyericsson.album.util.QueryWrapper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The content provider for managing the database.
 */
public class PlayMemoriesProvider extends ContentProvider {

    /**
     * The authority.
     */
    public static final String AUTHORITY = Config.generateAuthority(".online.playmemories.provider" +
            ".playmemoriesprovider");

    /**
     * The content Uri of the database.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Parameter to limit the number of rows returned in a query.
     */
    public static final String LIMIT = "limit";

    /**
     * Invalid item ID.
     */
    public static final int INVALID_ID = -1;

    /**
     * Query parameter used to suppress firing of content change notifications.
     */
    public static final String SUPPRESS_NOTIFICATION = "suppress_notification";

    /**
     * Query parameter used to disable database transactions.
     */
    public static final String DISABLE_TRANSACTION = "disable_transaction";

    /**
     * The return value for when a query parameter is set to true.
     */
    public static final String TRUE = "1";

    /**
     * MIME type that getType returns for the ITEMS code; a single item instead reports the
     * mime_type stored in its own row.
     */
    private static final String CONTENT_TYPE = "vnd.android.cursor.dir/image";

    /**
     * Holds the database helper for the provider's lifetime: set in onCreate, then closed and
     * cleared in shutdown.
     */
    private DbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        mDbHelper.close();
        mDbHelper = null;
    }

    /**
     * Builds a SQLiteQueryBuilder from the match code: simple codes read one table, and join codes
     * widen the FROM list and add the join conditions before the caller's selection is applied.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[]
            selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        // Checked before the database is opened, so an already cancelled request does no work.
        CancellationUtil.throwIfCanceled(cancellationSignal);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        // A failed open has already been logged, and the method then returns a null cursor instead
        // of throwing.
        if (db != null) {
            SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
            int match = MatchMaker.match(uri);
            String primaryTable = MatchMaker.getTableName(match);
            // Default FROM clause; the join cases below replace it with a comma-separated table
            // list.
            qBuilder.setTables(primaryTable);
            switch (match) {
                case MatchMaker.Code.ITEM:
                    // The id is the last path segment, so a Uri ending in /42 adds _id=42; a
                    // non-numeric last segment throws NumberFormatException.
                    qBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.COLLECTION:
                    qBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.COLLECTIONS_WITH_USERS:
                    // Implicit join that pairs each row with the users row whose _id equals the
                    // row's user_id.
                    qBuilder.setTables(primaryTable + ", users");
                    qBuilder.appendWhere(Collections.withName("user_id") + "="
                            + Users.withName("_id"));
                    break;
                case MatchMaker.Code.RECIPIENTS_FOR_COLLECTION:
                    // The collection id comes from path segment index 1, so a second segment of 7
                    // keeps only recipients of collection 7, linked to users through
                    // recipients.user_id.
                    qBuilder.setTables(primaryTable + ", collections, recipients");
                    // The collection id path segment must be numeric
                    qBuilder.appendWhere(Collections.withName("_id") + "="
                            + Long.parseLong(uri.getPathSegments().get(1))
                            + " AND " + Users.withName("_id") + "=recipients.user_id AND "
                            + Collections.withName("_id") + "=collection_id");
                    break;
                case MatchMaker.Code.USER:
                    qBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.ACCOUNT_USER:
                    // The default projection applies only when the caller passes null; an explicit
                    // projection is kept as given.
                    if (projection == null) {
                        projection = AccountUsers.ACCOUNT_USER_DEFAULT_PROJECTION;
                    }
                    qBuilder.setTables(primaryTable + ", users");
                    // Joins each account user to its users row and keeps only the account user
                    // whose _id is the Uri's trailing id.
                    qBuilder.appendWhere("user_id=" + Users.withName("_id") + " AND "
                            + AccountUsers.withName("_id") + "=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.ACCOUNT_USERS:
                    if (projection == null) {
                        projection = AccountUsers.ACCOUNT_USER_DEFAULT_PROJECTION;
                    }
                    qBuilder.setTables(primaryTable + ", users");
                    qBuilder.appendWhere("user_id=" + Users.withName("_id"));
                    break;
                case MatchMaker.Code.DELETED_ITEM:
                    qBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.ITEM_WITH_USER:
                    qBuilder.setTables(primaryTable + ", users");
                    qBuilder.appendWhere("user_id=" + Users.withName("_id") + " AND _id="
                            + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.ITEMS_WITH_USERS:
                    qBuilder.setTables(primaryTable + ", users");
                    qBuilder.appendWhere("user_id=" + Users.withName("_id"));
                    break;
                case MatchMaker.Code.ITEMS_IN_COLLECTION:
                    // Links items to the collection through the collection_items table and
                    // attaches each item's owning user row.
                    qBuilder.setTables(primaryTable + ", collection_items, users");
                    // The collection id path segment must be numeric
                    qBuilder.appendWhere("collection_id="
                            + Long.parseLong(uri.getPathSegments().get(1)) + " AND item_id="
                            + Items.withName("_id") + " AND " + Items.withName("user_id") + "="
                            + Users.withName("_id"));
                    break;
                case MatchMaker.Code.ETAG:
                    qBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.ACCOUNT_USER_TRANSACTION:
                    qBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.ITEM_TRANSACTION:
                    qBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.COLLECTION_TRANSACTION:
                    qBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.COLLECTION_ITEM_TRANSACTION:
                    qBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                    break;
                case MatchMaker.Code.PENDING_COLLECTION_TRANSACTIONS_WITH_ITEMS:
                    // Joins each pending transaction to its collection_items row, then to that
                    // row's item and collection.
                    qBuilder.setTables(primaryTable + ", collection_items, collections, items");
                    qBuilder.appendWhere("collection_items_id=" + CollectionItems.withName("_id")
                            + " AND item_id=" + Items.withName("_id") + " AND collection_id="
                            + Collections.withName("_id"));
                    break;
                case MatchMaker.Code.PENDING_ITEM_TRANSACTIONS_WITH_ITEMS:
                    qBuilder.setTables(primaryTable + ", items");
                    qBuilder.appendWhere("item_id=" + Items.withName("_id"));
                    break;
                // List codes and unrecognised codes add no clause, so the caller's selection alone
                // filters the table.
                default:
                    break;
            }
            // The limit query parameter becomes the SQL LIMIT, and its absence gives null and no
            // limit; group-by and having are never used here.
            c = QueryWrapper.query(qBuilder, db, projection, selection, selectionArgs, null, null,
                    sortOrder, uri.getQueryParameter(LIMIT), CancellationSignalWrapper.wrap
                            (cancellationSignal).getCancellationSignal());
            if (c != null) {
                // Registers the request Uri so the cursor is told when a write notifies that Uri.
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return c;
    }

    /**
     * Delegates with a null cancellation signal; getType calls this overload.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    /**
     * Any match code is accepted here; the code only picks the target table and the base content
     * Uri for the result.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            int match = MatchMaker.match(uri);
            Uri contentUri = MatchMaker.getContentUri(match);
            String tableName = MatchMaker.getTableName(match);
            long id = WriterHelper.insert(db, tableName, values, INVALID_ID);
            // Only ids above INVALID_ID count as success; otherwise the method returns null and
            // sends no notification.
            if (id > INVALID_ID) {
                if (!suppressNotification(uri)) {
                    // The notification goes to the Uri the caller used, not to the returned row
                    // Uri.
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                // With id 5, the result is the table's content Uri with /5 appended.
                resultUri = ContentUris.withAppendedId(contentUri, id);
            }
        }
        return resultUri;
    }

    /**
     * Accepts only the listed single-row and table codes, so join codes cannot be updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int result = 0;
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            int match = MatchMaker.match(uri);
            switch (match) {
                case MatchMaker.Code.ITEM:
                case MatchMaker.Code.COLLECTION:
                case MatchMaker.Code.USER:
                case MatchMaker.Code.ACCOUNT_USER:
                case MatchMaker.Code.DELETED_ITEM:
                case MatchMaker.Code.ETAG:
                case MatchMaker.Code.ACCOUNT_USER_TRANSACTION:
                case MatchMaker.Code.ITEM_TRANSACTION:
                case MatchMaker.Code.COLLECTION_TRANSACTION:
                case MatchMaker.Code.COLLECTION_ITEM_TRANSACTION:
                    // Single-row codes restrict the update to the Uri's id, ANDed with any caller
                    // selection.
                    selection = parseIdAndAddSelection(uri, selection);
                    break;
                // Table codes pass the caller's selection through unchanged, so a null selection
                // updates every row.
                case MatchMaker.Code.ITEMS:
                case MatchMaker.Code.COLLECTIONS:
                case MatchMaker.Code.USERS:
                case MatchMaker.Code.ACCOUNT_USERS:
                case MatchMaker.Code.COLLECTION_ITEMS:
                case MatchMaker.Code.RECIPIENTS:
                case MatchMaker.Code.DELETED_ITEMS:
                case MatchMaker.Code.ETAGS:
                case MatchMaker.Code.ACCOUNT_USER_TRANSACTIONS:
                case MatchMaker.Code.ITEM_TRANSACTIONS:
                case MatchMaker.Code.COLLECTION_TRANSACTIONS:
                case MatchMaker.Code.COLLECTION_ITEM_TRANSACTIONS:
                    break;
                default:
                    throw new IllegalArgumentException("Update is not supported with URI: " +
                            uri + " match: " + match);
            }
            String tableName = MatchMaker.getTableName(match);
            // Transactions are on unless disable_transaction is exactly "1".
            boolean transaction = !TRUE.equals(uri.getQueryParameter(DISABLE_TRANSACTION));
            result = WriterHelper.update(db, tableName, values, selection,
                    selectionArgs, transaction);
            // Notification also requires transactions to be on, so an update with
            // disable_transaction=1 notifies no observer.
            if (result > 0 && !suppressNotification(uri) && transaction) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        SQLiteDatabase db = getWritableDatabase();
        // No database means nothing was deleted, so the method returns 0 without throwing.
        if (db == null) {
            return result;
        }
        int match = MatchMaker.match(uri);
        switch (match) {
            case MatchMaker.Code.ITEM:
            case MatchMaker.Code.COLLECTION:
            case MatchMaker.Code.USER:
            case MatchMaker.Code.ACCOUNT_USER:
            case MatchMaker.Code.DELETED_ITEM:
            case MatchMaker.Code.ETAG:
            case MatchMaker.Code.ACCOUNT_USER_TRANSACTION:
            case MatchMaker.Code.ITEM_TRANSACTION:
            case MatchMaker.Code.COLLECTION_TRANSACTION:
            case MatchMaker.Code.COLLECTION_ITEM_TRANSACTION:
                selection = parseIdAndAddSelection(uri, selection);
                break;
            // Join codes span several tables and are rejected rather than mapped to a single
            // table.
            case MatchMaker.Code.COLLECTIONS_WITH_USERS:
            case MatchMaker.Code.ITEM_WITH_USER:
            case MatchMaker.Code.ITEMS_WITH_USERS:
            case MatchMaker.Code.ITEMS_IN_COLLECTION:
                throw new IllegalArgumentException("Delete is not supported with URI: " + uri +
                        " match: " + match);
            case MatchMaker.Code.ALL:
                // Clears the entire database through the helper and bypasses WriterHelper and any
                // selection.
                result = mDbHelper.clearDb();
                if (result > 0 && !suppressNotification(uri)) {
                    // Notifies the root CONTENT_URI rather than the request Uri, since every table
                    // was emptied.
                    getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                }
                return result;
            // Table codes and other unlisted codes fall through to a delete driven only by the
            // caller's selection.
            default:
                break;
        }
        String tableName = MatchMaker.getTableName(match);
        result = WriterHelper.delete(db, tableName, selection, selectionArgs);
        if (result > 0 && !suppressNotification(uri)) {
            getContext().getContentResolver().notifyChange(uri,
                    null);
        }
        return result;
    }

    /**
     * Single-column projection used by getType to read an item's stored MIME type.
     */
    private static final String[] MIME_TYPE_PROJECTION = new String[] {
            "mime_type"
    };

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (MatchMaker.match(uri)) {
            case MatchMaker.Code.ITEM:
                // Goes back through this provider's own query, which applies the ITEM _id filter.
                Cursor c = query(uri, MIME_TYPE_PROJECTION, null, null, null);
                if (c != null) {
                    try {
                        // Unless exactly one row matches, the type stays null; the break inside
                        // try still runs the finally block, so the cursor is always closed.
                        if (c.getCount() != 1 || !c.moveToFirst()) {
                            break;
                        }
                        type = c.getString(c.getColumnIndexOrThrow("mime_type"));
                    } finally {
                        c.close();
                    }
                }
                break;
            case MatchMaker.Code.ITEMS:
                type = CONTENT_TYPE;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Takes the table straight from the Uri without checking the match code.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int ret = 0;
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            String table = MatchMaker.getTableName(uri);
            ret = WriterHelper.bulkInsert(db, table, values);
            // Notifies whenever the database opened, whatever the returned count and whether or
            // not suppress_notification is set.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    /**
     * Each operation that super.applyBatch dispatches to insert, update or delete runs inside the
     * outer transaction opened here.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] result = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            // A failed open is reported as OperationApplicationException instead of returning null
            // results.
            throw new OperationApplicationException("Failed to open WritableDatabase.");
        }
        db.beginTransaction();
        try {
            result = super.applyBatch(operations);
            // If any operation throws, this line is skipped, and endTransaction then rolls back
            // every operation in the batch.
            db.setTransactionSuccessful();
            // One notification on the root Uri covers the whole batch.
            getContext().getContentResolver().notifyChange(PlayMemoriesProvider.CONTENT_URI, null);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Writes the helper's text dump to the diagnostics writer and flushes so the output is not
        // left buffered.
        String dump = mDbHelper.getDump();
        writer.println(dump);
        writer.flush();
    }

    /**
     * Checks if the given URI contains the SUPPRESS_NOTIFICATION parameter.
     *
     * @param uri the URI to check
     * @return true if the SUPPRESS_NOTIFICATION parameter is included, false
     *             otherwise
     */
    private boolean suppressNotification(Uri uri) {
        // Only the exact value "1" suppresses notification; a value such as "true" or an absent
        // parameter does not.
        return TRUE.equals(uri.getQueryParameter(SUPPRESS_NOTIFICATION));
    }

    /**
     * Parses the ID from the URI and adds it as a part of the selection.
     *
     * @param uri the URI from where the ID will be parsed.
     * @param selection the selection to modify.
     * @return The modified selection.
     */
    private String parseIdAndAddSelection(Uri uri, String selection) {
        // For a Uri ending in 12 and selection "a=? OR b=?", the result is "_id = 12 AND (a=? OR
        // b=?)". The parentheses stop the OR from loosening the id restriction, and a null or
        // empty selection leaves just the id clause.
        String newSelection = BaseColumns._ID + " = " + ContentUris.parseId(uri);
        if (selection != null && !selection.isEmpty()) {
            newSelection += " AND (" + selection + ")";
        }
        return newSelection;
    }

    /**
     * Gets an readable instance of the database.
     *
     * @return the database
     */
    private SQLiteDatabase getReadableDatabase() {
        // Catches only SQLiteException and logs it; callers read the null return as the failure
        // signal.
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            Logger.e("Failed to get ReadableDatabase.");
        }
        return db;
    }

    /**
     * Gets an writable instance of the database.
     *
     * @return the database
     */
    private SQLiteDatabase getWritableDatabase() {
        // Same contract as the readable variant: null on SQLiteException, after logging.
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            Logger.e("Failed to get WritableDatabase.");
        }
        return db;
    }
}
