/*
 * Exposes the location database as a content provider with a read path and an insert path. query
 * matches the URI to one of six codes, builds the table list and join or id condition in an
 * SQLiteQueryBuilder, and runs it on the readable database with an optional limit query parameter.
 * insert accepts only the three collection URIs, sets IS_VALID for countries and addresses from
 * their name or city, writes the row and notifies observers of the root URI. Delete and update
 * throw, and the helper created in onCreate is closed in shutdown.
 */
package com.sonyericsson.album.util.location;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.CancellationSignal;

import com.sonyericsson.album.common.Config;
import com.sonyericsson.album.provider.WriterHelper;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * Content provider for translating location IDs to logical locations like country,
 * city and locale and vice versa.
 */
public class LocationProvider extends ContentProvider {

    /**
     * Name of the optional URI query parameter read as the row limit, e.g. ?limit=20.
     */
    private static final String LIMIT = "limit";

    /**
     * The content authority for this provider.
     */
    public static final String AUTHORITY = Config.generateAuthority(".places.location.LocationProvider");

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Assigned in onCreate and set to null in shutdown; query and insert use it, so they need
     * onCreate to have run first.
     */
    private LocationDbHelper mDbHelper;

    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private interface Match {
        int LOCATION = 1;
        int LOCATIONS = 2;
        int ADDRESS = 3;
        int ADDRESSES = 4;
        int COUNTRY = 5;
        int COUNTRIES = 6;
    }

    static {
        sUriMatcher.addURI(AUTHORITY, "location", Match.LOCATIONS); // locations
        // The # segment matches a numeric id, e.g. location/42, which the single-row cases read
        // back with ContentUris.parseId.
        sUriMatcher.addURI(AUTHORITY, "location" + "/#/", Match.LOCATION); // location::id

        sUriMatcher.addURI(AUTHORITY, Addresses.TABLE_NAME, Match.ADDRESSES); // addresses
        sUriMatcher.addURI(AUTHORITY, Addresses.TABLE_NAME + "/#/", Match.ADDRESS); // address::id

        sUriMatcher.addURI(AUTHORITY, Countries.TABLE_NAME, Match.COUNTRIES); // countries
        sUriMatcher.addURI(AUTHORITY, Countries.TABLE_NAME + "/#/", Match.COUNTRY); // country::id
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new LocationDbHelper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        mDbHelper.close();
        mDbHelper = null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Delegates with a null signal, so no cancellation check applies.
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, CancellationSignal cancellationSignal) {
        // Throws OperationCanceledException if already cancelled, before any database work.
        if (cancellationSignal != null) {
            cancellationSignal.throwIfCanceled();
        }
        Cursor c = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        String having = null;

        switch (sUriMatcher.match(uri)) {
            default:
                break;

            case Match.COUNTRIES:
                qb.setTables(Countries.TABLE_NAME);
                break;

            case Match.COUNTRY:
                qb.setTables(Countries.TABLE_NAME);
                // parseId takes the last path segment as a long, so country/7 gives the condition
                // _id=7.
                qb.appendWhere(Countries.Columns.ID+"="+ContentUris.parseId(uri));
                break;

            case Match.ADDRESSES:
                qb.setTables(Addresses.TABLE_NAME+", "+Countries.TABLE_NAME);

                // Joins each address to its country; country_id is left unqualified since only the
                // address table has that column, while the country id is prefixed because both
                // tables have _id.
                qb.appendWhere(Addresses.Columns.COUNTRY_ID+"="+Countries.withTableName(Countries.Columns.ID));
                break;

            case Match.ADDRESS:
                qb.setTables(Addresses.TABLE_NAME);
                qb.appendWhere(Addresses.Columns.ID+"="+ContentUris.parseId(uri));
                break;

            case Match.LOCATIONS:
                qb.setTables("location"+", "+Addresses.TABLE_NAME+", "
                        +Countries.TABLE_NAME);

                qb.appendWhere(Locations.withTableName("address_id")
                        +"="+Addresses.withTableName(Addresses.Columns.ID));

                // appendWhere concatenates text as given, so the second condition needs its own
                // leading AND.
                qb.appendWhere(" AND "+Addresses.Columns.COUNTRY_ID
                        +"="+Countries.withTableName(Countries.Columns.ID));
                break;

            case Match.LOCATION:
                qb.setTables("location");
                qb.appendWhere("_id"+"="+ContentUris.parseId(uri));
                break;
        }

        // groupBy and having stay null on every path; the limit string comes from the URI and is
        // null when absent.
        c = QueryWrapper.query(qb, mDbHelper.getReadableDatabase(), projection, selection,
                selectionArgs, groupBy, having, sortOrder, uri.getQueryParameter(LIMIT),
                cancellationSignal);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Not implemented!");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        switch (sUriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException("Did not recognize the URI: " + uri);

            case Match.COUNTRIES:
                // IS_VALID becomes true only for a non-empty name, e.g. an empty name gives false.
                values.put(Countries.Columns.IS_VALID,
                        isValid(values.getAsString(Countries.Columns.NAME)));
                long countryId = WriterHelper.insert(mDbHelper.getWritableDatabase(),
                        Countries.TABLE_NAME, values, WriterHelper.NO_IX);
                // The change is announced on the provider's root URI rather than on the country
                // URI.
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                // The returned URI is the country table URI plus the id WriterHelper returns, e.g.
                // .../country/5.
                resultUri = ContentUris.withAppendedId(Countries.CONTENT_URI, countryId);
                break;

            case Match.ADDRESSES:
                // Same rule for addresses, keyed on the city; Addresses.createValues turns a null
                // city into an empty string, which yields false here.
                values.put(Addresses.Columns.IS_VALID,
                        isValid(values.getAsString(Addresses.Columns.CITY)));
                long addressId = WriterHelper.insert(mDbHelper.getWritableDatabase(),
                        Addresses.TABLE_NAME, values, WriterHelper.NO_IX);
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                resultUri = ContentUris.withAppendedId(Addresses.CONTENT_URI, addressId);
                break;

            case Match.LOCATIONS:
                // Location rows get no IS_VALID value and are written as given.
                long id = WriterHelper.insert(mDbHelper.getWritableDatabase(),
                        "location", values, WriterHelper.NO_IX);
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                resultUri = ContentUris.withAppendedId(Locations.CONTENT_URI, id);
                break;
        }
        return resultUri;
    }

    /**
     * Returns true as soon as any argument has length above zero; with no arguments it returns
     * false.
     */
    private static boolean isValid(String... values) {
        boolean isValid = false;
        for (String v : values) {
            if (v.length() > 0) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Not implemented!");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

}
