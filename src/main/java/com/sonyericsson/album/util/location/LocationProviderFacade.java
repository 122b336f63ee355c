package com.sonyericsson.album.util.location;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import com.sonyericsson.album.util.QueryWrapper;

/**
 * Facade for querying and inserting locations in the location provider.
 */
public class LocationProviderFacade {

    /**
     * This sentinel id means "no row found or created".
     */
    private static final int NO_IX = -1;

    private static final String DISTINCT = "DISTINCT";

    /**
     * This is the character limit applied to city and country names before they are stored.
     */
    private static final int MAX_LENGTH = 100;

    private static final String LAT_LONG_SELECTION = Locations.Columns.LATITUDE + "=? AND "
            + Locations.Columns.LONGITUDE + "=?";

    private static final String LOCATION_SELECTION = Locations.withTableName(Locations.Columns.LATITUDE)
            + "=? AND "
            + Locations.withTableName(Locations.Columns.LONGITUDE)
            + "=? AND "
            + Addresses.withTableName(Addresses.Columns.LOCALE)
            + "=?";

    private static final String COUNTRY_SELECTION = Countries.Columns.CODE + "=? AND " + Countries.Columns.LOCALE
            + "=?";

    /**
     * Rows with a true is_valid sort first, and ties sort by city name in ascending order.
     */
    private static final String LOCATION_SORT_ORDER = Addresses.withTableName("is_valid")
            + " DESC, " + Addresses.withTableName(Addresses.Columns.CITY) + " ASC";

    private static final String[] LOCATION_PROJECTION = new String[] {
            Addresses.withTableName(Addresses.Columns.CITY),
            Countries.withTableName(Countries.Columns.NAME),
            Countries.withTableName(Countries.Columns.CODE),
            Locations.withTableName(Locations.Columns.ID) };

    private static final String[] ADDRESS_ID_PROJECTION = new String[] { Addresses.withTableName(
            Addresses.Columns.ID) };

    private static final String[] LOCATION_ID_PROJECTION = new String[] { Locations.withTableName(
            Locations.Columns.ID) };

    /**
     * Putting DISTINCT before the first projected column turns the generated query into SELECT
     * DISTINCT, so each address appears once even when the rows come from a join.
     */
    private static final String[] ADDRESS_PROJECTION = new String[] {
            DISTINCT + " " + Addresses.withTableName(Addresses.Columns.ID),
            Addresses.Columns.CITY };

    private static final String ADDRESS_SELECTION = Addresses.withTableName(Addresses.Columns.CITY) + "=? AND "
            + Addresses.withTableName(Addresses.Columns.LOCALE) + "=? AND "
            + Addresses.withTableName(Addresses.Columns.COUNTRY_ID) + "=?";

    private static final String ADDRESSES_SELECTION = Addresses.withTableName(Addresses.Columns.LOCALE) + "=? AND "
            + Addresses.withTableName(Addresses.Columns.COUNTRY_ID) + "=?";

    /**
     * No public constructor.
     */
    private LocationProviderFacade() {
    }

    /**
     * Gets all cities from the location provider.
     *
     * @param resolver the current resolver to use.
     * @param countryId the id to the country to get cities for.
     * @param locale the current locale to check agains the addresses table.
     * @return a cursor with all the addresses with columns: id, city.
     */
    public static Cursor getAddresses(ContentResolver resolver, int countryId, String locale) {
        String[] selectionArgs = new String[] { locale, String.valueOf(countryId) };
        Cursor cursor = QueryWrapper.query(resolver, Addresses.CONTENT_URI,
                ADDRESS_PROJECTION, ADDRESSES_SELECTION, selectionArgs, LOCATION_SORT_ORDER);
        return cursor;
    }

    /**
     * Inserts a new entry into the {@link LocationProvider}.
     *
     * @param resolver the current {@link ContentResolver} to use.
     * @param latitude the lat coordinate.
     * @param longitude the long coordinate.
     * @param city the city where the coordinates are.
     * @param countryName country name of this location.
     * @param countryCode with short form of the country.
     * @param locale with short form language.
     * @return the Uri to the newly created location.
     */
    public static Uri insertLocation(ContentResolver resolver, double latitude, double longitude, String city,
            String countryName, String countryCode, String locale) {
        // Coordinates are stored as integer millionths of a degree, truncated toward zero by the
        // cast. For example, 59.5 becomes 59500000, -33.25 becomes -33250000, and 12.3456789
        // becomes 12345678. getLocationId and getLocation convert the same way, so their lookups
        // match rows written here.
        int integerLatitude = (int) (latitude * 1E6);
        int integerLongitude = (int) (longitude * 1E6);
        int countryId = getCountryId(resolver, countryCode, locale);
        // Truncation happens before the address lookup, so getAddressId compares against the same
        // 100-character value that an earlier insert stored.
        String truncatedCity = truncate(city, MAX_LENGTH);
        String truncatedCountryName = truncate(countryName, MAX_LENGTH);

        // A missing country row is created first because the address row needs its id. If the
        // insert returns null, countryId stays NO_IX and the method returns null without inserting
        // anything else.
        if (countryId == NO_IX) {
            ContentValues countryValues = Countries.createValues(truncatedCountryName, countryCode, locale);
            Uri localeUri = resolver.insert(Countries.CONTENT_URI, countryValues);
            if (localeUri != null) {
                // parseId yields a long. Ids above Integer.MAX_VALUE would wrap when cast to int.
                countryId = (int) ContentUris.parseId(localeUri);
            }
        }
        if (countryId != NO_IX) {
            // Addresses are reused per (city, locale, country) so that many locations share one
            // address row.
            int addressId = getAddressId(resolver, truncatedCity, locale, countryId);
            if (addressId == NO_IX) {
                ContentValues addressValues = Addresses.createValues(truncatedCity,
                        locale, countryId);
                Uri addressUri = resolver.insert(Addresses.CONTENT_URI, addressValues);
                if (addressUri != null) {
                    addressId = (int) ContentUris.parseId(addressUri);
                }
            }
            if (addressId != NO_IX) {
                ContentValues locationValues = Locations.createValues(integerLatitude,
                        integerLongitude,
                        addressId);
                // The location table declares UNIQUE(latitude, longitude) ON CONFLICT REPLACE.
                // Inserting coordinates that already exist therefore replaces the old row, and the
                // returned Uri carries the new id.
                Uri locationUri = resolver.insert(Locations.CONTENT_URI, locationValues);
                return locationUri;

            }
        }
        return null;
    }

    /**
     * Checks if there is a location with the given latitude and longitude.
     *
     * @param resolver the {@link ContentResolver} to use.
     * @param latitude the latitude to use.
     * @param longitude the longitude to use.
     * @param locale current locale.
     * @return true if there was a place with those coordinates, otherwise false.
     */
    public static boolean isLocationInProvider(ContentResolver resolver, double latitude, double longitude,
            String locale) {
        // The match is on coordinates only. A row counts only when exactly one location has these
        // coordinates.
        return getLocationId(resolver, latitude, longitude) != NO_IX;
    }

    /**
     * Gets location id from latitude and longitude, returns NO_IX if
     * location not existing.
     * @param resolver src
     * @param latitude lattitude
     * @param longitude longitude
     * @return location id, or NO_IX if null or on null cursor.
     */
    private static int getLocationId(ContentResolver resolver, double latitude, double longitude) {
        String[] selectionArgs = new String[] {
                String.valueOf((int) (latitude * 1E6)),
                String.valueOf((int) (longitude * 1E6)) };
        Cursor cursor = QueryWrapper.query(resolver, Locations.CONTENT_URI,
                LOCATION_ID_PROJECTION, LAT_LONG_SELECTION, selectionArgs);
        if (cursor != null) {
            try {
                // Zero matching rows and several matching rows both fall through to NO_IX.
                if (cursor.getCount() == 1 && cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(
                            Locations.Columns.ID));
                    return id;
                }
            } finally {
                cursor.close();
            }
        }
        return NO_IX;
    }

    /**
     * Finds address id.
     *
     * @param resolver The content resolver to use to make query.
     * @param city city
     * @param locale locale
     * @param countryId country id
     * @return the address id, or NO_IX if not there
     */
    private static int getAddressId(ContentResolver resolver, String city, String locale,
            int countryId) {
        // A null city is searched as the empty string.
        String[] selectionArgs = new String[] { city == null ? "" : city, locale,
                String.valueOf(countryId) };
        Cursor cursor = QueryWrapper.query(resolver, Addresses.CONTENT_URI,
                ADDRESS_ID_PROJECTION, ADDRESS_SELECTION, selectionArgs);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1 && cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(
                            Addresses.Columns.ID));
                    return id;
                }
            } finally {
                cursor.close();
            }
        }
        return NO_IX;
    }

    /**
     * Gets country id.
     *
     * @param resolver The content resolver to use.
     * @param code country code.
     * @param locale locale.
     * @return the id or NO_IX if not there.
     */
    private static int getCountryId(ContentResolver resolver, String code, String locale) {
        String[] selectionArgs = new String[] { code, locale };
        // A null projection returns every column, and the id is read by column name.
        Cursor cursor = QueryWrapper.query(resolver, Countries.CONTENT_URI,
                null, COUNTRY_SELECTION, selectionArgs);
        if (cursor != null) {
            try {
                // Only a single match is accepted, and anything else counts as "not there". This
                // makes insertLocation add another country row.
                if (cursor.getCount() == 1) {
                    if (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(
                                Countries.Columns.ID));
                        return id;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return NO_IX;
    }

    /**
     * Gets Locality for the specified arguments.
     *
     * @param resolver The content resolver to use to make query.
     * @param latitude The latitude.
     * @param longitude The longitude.
     * @param locale The current locale.
     * @param cancellationSignal the CancellationSignal for the query.
     * @return The found Locality, or an empty Locality if none was found; never null.
     */
    public static Locality getLocation(ContentResolver resolver, double latitude, double longitude,
            String locale,
            CancellationSignal cancellationSignal) {
        // This uses the same truncating conversion as insertLocation, so a stored location is
        // found again from the same doubles.
        String[] selectionArgs = new String[] {
                String.valueOf((int) (latitude * 1E6)),
                String.valueOf((int) (longitude * 1E6)), locale };
        // The selection names columns from the location, address and country tables, qualified by
        // table name, so the provider must join all three for this Uri.
        Cursor cursor = QueryWrapper.query(resolver, Locations.CONTENT_URI,
                LOCATION_PROJECTION, LOCATION_SELECTION, selectionArgs, null, cancellationSignal);
        if (cursor != null) {
            try {
                // At most one row is expected per coordinates and locale. Two or more rows throw
                // an IllegalStateException, and the cursor is still closed by the finally block.
                switch (cursor.getCount()) {
                    case 0:
                        // Nothing
                        break;
                    case 1:
                        // Nice, only one entry
                        int cityColumnIndex = cursor.getColumnIndexOrThrow(Addresses.Columns.CITY);
                        int countryColumnIndex = cursor.getColumnIndexOrThrow(Countries.Columns.NAME);
                        int countryIsoColumnIndex = cursor.getColumnIndex(Countries.Columns.CODE);
                        int idColumnIndex = cursor.getColumnIndexOrThrow(Locations.Columns.ID);
                        if (cursor.moveToNext()) {
                            String city = cursor.getString(cityColumnIndex);
                            String country = cursor.getString(countryColumnIndex);
                            String countryIso = cursor.getString(countryIsoColumnIndex);
                            Long id = cursor.getLong(idColumnIndex);
                            Locality locality = new Locality(city, country, countryIso, id);
                            return locality;
                        }
                        break;
                    default:
                        throw new IllegalStateException("Cursor count was larger than 1!");
                }
            } finally {
                cursor.close();
            }
        }

        // A null cursor, no rows, or a failed moveToNext all produce an empty Locality, never
        // null.
        return Locality.newInstance();
    }

    /**
     * Truncates the supplied string to the max length. If the string is shorter than the supplied
     * max
     * length it will be returned unchanged.
     *
     * @param s The string to truncate
     * @param maxLength The max length to truncate to
     * @return The truncated string
     */
    private static String truncate(String s, int maxLength) {
        // Null passes through unchanged. The length is counted in UTF-16 chars, so a cut can fall
        // between the two halves of a surrogate pair.
        if (s != null && s.length() > maxLength) {
            return s.substring(0, maxLength);
        }
        return s;
    }

}
